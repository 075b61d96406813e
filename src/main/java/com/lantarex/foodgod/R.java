package com.lantarex.foodgod;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Spike = 0x7f0e010a;
        public static int Theme_Spike_Dialog = 0x7f0e010b;
        private style() {}
    }

    public static final class drawable {
        public static int btn_secondary = 0x7f070058;
        public static int btn_primary = 0x7f070053;
        public static int dlg_paper = 0x7f07006c;
        public static int edit_paper = 0x7f07006d;
        private drawable() {}
    }


    public static final class color {
        public static int paper = 0x7f050053;
        public static int paper_card = 0x7f050054;
        public static int photo_bg = 0x7f050055;
        public static int ink = 0x7f050042;
        public static int ink_soft = 0x7f050043;
        public static int vermilion = 0x7f05006c;
        public static int vermilion_dark = 0x7f05006d;
        public static int gold = 0x7f05003e;
        public static int gold_light = 0x7f05003f;
        public static int line = 0x7f050044;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0003;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_background = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_container = 0x7f0b001d;
        public static int activity_main = 0x7f0b0020;
        public static int activity_guide = 0x7f0b001e;
        public static int activity_invoice = 0x7f0b001f;
        public static int activity_additive_index = 0x7f0b001c;
        public static int activity_rescue = 0x7f0b0021;
        public static int row_additive = 0x7f0b002b;
        private layout() {}
    }

    public static final class id {
        public static int rootContainer = 0x7f0800a7;
        public static int btnClose = 0x7f08004e;
        public static int scroll = 0x7f0800af;
        public static int banner = 0x7f080042;
        public static int resultBox = 0x7f0800a4;
        public static int tvPower = 0x7f0800e9;
        public static int etInvoice = 0x7f080075;
        public static int btnCheck = 0x7f08004b;
        public static int tvResult = 0x7f0800ed;
        public static int tvTorchState = 0x7f0800ef;
        public static int swTorch = 0x7f0800cd;
        public static int tvWhistleState = 0x7f0800f0;
        public static int swWhistle = 0x7f0800ce;
        public static int tvRescueStatus = 0x7f0800ec;
        public static int situationBar = 0x7f0800c2;
        public static int plasticBar = 0x7f08009e;
        public static int otherBar = 0x7f08009b;
        public static int btnMenu = 0x7f080050;
        public static int btnReject = 0x7f080052;
        public static int btnSaveNumbers = 0x7f080053;
        public static int etFirst1 = 0x7f080071;
        public static int etFirst2 = 0x7f080072;
        public static int etFirst3 = 0x7f080073;
        public static int etExtra = 0x7f080070;
        public static int etSpecial = 0x7f080077;
        public static int etGrand = 0x7f080074;
        public static int tvPrizeInfo = 0x7f0800ea;
        public static int btnPrizeGallery = 0x7f080051;
        public static int tvPrizeScan = 0x7f0800eb;
        public static int btnScanPrize = 0x7f080056;
        public static int tvScanInfo = 0x7f0800ee;
        public static int btnClearResults = 0x7f08004d;
        public static int btnClearPeriod = 0x7f08004c;
        public static int btnTabLimits = 0x7f080057;
        public static int btnTabRescue = 0x7f080058;
        public static int btnBackContainer = 0x7f080046;
        public static int btnScanCamera = 0x7f080054;
        public static int btnScanGallery = 0x7f080055;
        public static int btnBackGuide = 0x7f080047;
        public static int btnBackRescue = 0x7f08004a;
        public static int btnBackInv = 0x7f080049;
        public static int rootGuide = 0x7f0800a8;
        public static int guideBox = 0x7f08007d;
        public static int tvGuideTitle = 0x7f0800e8;
        public static int rootInvoice = 0x7f0800a9;
        public static int btnConfirm = 0x7f08004f;
        public static int photo = 0x7f08009d;
        public static int ivInvoice = 0x7f080088;
        public static int crop = 0x7f080065;
        public static int progress = 0x7f08009f;
        public static int btnBackIndex = 0x7f080048;
        public static int etSearch = 0x7f080076;
        public static int cbSeen = 0x7f08005a;
        public static int chipBar = 0x7f08005e;
        public static int list = 0x7f08008c;
        public static int rootRescue = 0x7f0800ab;
        public static int ocrText = 0x7f080098;
        public static int rootMain = 0x7f0800aa;
        public static int container = 0x7f080061;
        public static int containerResult = 0x7f080062;
        public static int status = 0x7f0800ca;
        public static int tvCount = 0x7f0800e7;
        public static int additiveRoot = 0x7f08003b;
        public static int rowName = 0x7f0800ac;
        public static int rowSub = 0x7f0800ad;
        private id() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        private xml() {}
    }
}
