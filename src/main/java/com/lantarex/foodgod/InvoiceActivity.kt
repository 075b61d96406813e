/*
 * Loads one period's winning numbers and checks invoice numbers against every period that can
 * still be claimed. Winning numbers come from a photographed announcement read with ML Kit Chinese
 * text recognition, or are typed in, and are saved through Invoice. An invoice number is typed, or
 * read from a photo's QR code, barcode or printed text. Camera shots go to FileProvider URIs in
 * the cache photos folder; photoUri and prizeUri survive recreation, and the scanning flags block
 * a second launch. targetKey links both halves: a period read from a photo, kept in pendingKey,
 * overrides the default period. The checked and totalWin tallies grow until the clear button
 * resets them along with the result list.
 */
package com.lantarex.foodgod

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.time.LocalDate
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 發票對獎。
 *
 *  ① 先帶入「中獎號碼」：拍公告（用文字抽特別獎／特獎／頭獎，
 *     連後面的 8 碼號碼一起拍清楚）或自己打 → 存到這支手機
 *  ② 再掃「發票」：拍整張發票（QR 與號碼都要在畫面內）→ 自動比對
 */
class InvoiceActivity : AppCompatActivity() {

    private lateinit var tvPrizeInfo: TextView
    private lateinit var tvPrizeScan: TextView
    private lateinit var etSpecial: EditText
    private lateinit var etGrand: EditText
    private lateinit var etFirst1: EditText
    private lateinit var etFirst2: EditText
    private lateinit var etFirst3: EditText
    private lateinit var etExtra: EditText
    private lateinit var etInvoice: EditText
    private lateinit var tvResult: TextView
    private lateinit var tvScanInfo: TextView
    private lateinit var ivInvoice: ImageView

    /**
     * Snapshot from Invoice.allPeriods, reloaded by refresh after every save or clear. targetKey
     * and check both search it in list order.
     */
    private var periods: List<Invoice.Period> = emptyList()

    /**
     * Output URI given to the camera for an invoice photo. A StartActivityForResult result carries
     * no URI, so cameraLauncher reads this field instead; onSaveInstanceState keeps it across
     * recreation.
     */
    private var photoUri: Uri? = null
    /**
     * True while an invoice camera capture is in flight; takeInvoicePhoto returns early while it
     * is set. Both invoice launcher callbacks clear it.
     */
    private var scanning = false
    /**
     * Same role as photoUri, for the announcement photo read by prizeCameraLauncher.
     */
    private var prizeUri: Uri? = null
    /**
     * Guard for takePrizePhoto, cleared by both prize launcher callbacks or by a failed launch.
     */
    private var prizeScanning = false
    /** 拍公告時從照片上看到的期別，存號碼時優先用它 */
    private var pendingKey: String? = null
    /**
     * Invoices checked since the last clear, counted whether or not they won; totalWin sums only
     * the best hit of each.
     */
    private var checked = 0
    private var totalWin = 0

    private lateinit var resultBox: LinearLayout

    /**
     * Converts dp to pixels by display density, truncating; at density 2.75, dp(12) gives 33.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * Both clients are created on first use and released in onDestroy.
     */
    private val barcodeClient by lazy { BarcodeScanning.getClient() }
    private val textClient by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val uri = photoUri
        // The flag is cleared before branching, so a cancelled shot also unlocks the camera
        // button.
        scanning = false
        // The URI is read from the field set before launch (restored after a recreate). Without
        // it, a successful result has nothing to scan.
        if (it.resultCode == RESULT_OK && uri != null) scanImage(uri)
        else tvScanInfo.text = "取消拍照。可以直接打 8 碼，或按「從相簿選」。"
    }

    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        // GetContent yields null when the user backs out without picking.
        scanning = false
        if (it != null) scanImage(it) else tvScanInfo.text = "沒有選圖。"
    }

    private val prizeGalleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        // A picked image goes straight to announcement OCR; a null result means nothing was
        // chosen.
        prizeScanning = false
        if (it != null) readPrizeImage(it) else tvPrizeScan.text = "沒有選圖。"
    }

    private val prizeCameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val uri = prizeUri
        prizeScanning = false
        if (it.resultCode == RESULT_OK && uri != null) readPrizeImage(uri)
        else tvPrizeScan.text = "取消拍照。"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may outlive this screen (a rotation recreates it), so the photo URIs
        // come back from the saved state.
        photoUri = savedInstanceState?.getParcelable("photoUri")
        prizeUri = savedInstanceState?.getParcelable("prizeUri")
        setContentView(R.layout.activity_invoice)
        applySafeInsets(findViewById(R.id.rootInvoice))

        tvPrizeInfo = findViewById(R.id.tvPrizeInfo)
        tvPrizeScan = findViewById(R.id.tvPrizeScan)
        etSpecial = findViewById(R.id.etSpecial)
        etGrand = findViewById(R.id.etGrand)
        etFirst1 = findViewById(R.id.etFirst1)
        etFirst2 = findViewById(R.id.etFirst2)
        etFirst3 = findViewById(R.id.etFirst3)
        etExtra = findViewById(R.id.etExtra)
        etInvoice = findViewById(R.id.etInvoice)
        tvResult = findViewById(R.id.tvResult)
        tvScanInfo = findViewById(R.id.tvScanInfo)
        resultBox = findViewById(R.id.resultBox)
        ivInvoice = findViewById(R.id.ivInvoice)

        findViewById<TextView>(R.id.btnBackInv).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnScanPrize).setOnClickListener { takePrizePhoto() }
        findViewById<Button>(R.id.btnPrizeGallery).setOnClickListener {
            prizeGalleryLauncher.launch("image/*")
        }
        findViewById<Button>(R.id.btnSaveNumbers).setOnClickListener { saveNumbers() }
        findViewById<Button>(R.id.btnClearPeriod).setOnClickListener { clearNumbers() }
        findViewById<Button>(R.id.btnCheck).setOnClickListener { check() }
        findViewById<Button>(R.id.btnScanCamera).setOnClickListener { takeInvoicePhoto() }
        findViewById<Button>(R.id.btnScanGallery).setOnClickListener {
            galleryLauncher.launch("image/*")
        }
        findViewById<Button>(R.id.btnClearResults).setOnClickListener {
            // Only the on-screen results and tallies are reset; saved winning numbers are
            // untouched.
            resultBox.removeAllViews()
            checked = 0
            totalWin = 0
            tvResult.text = ""
        }
        // Loads periods and fills the number fields for the current target period.
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match the ones read back in onCreate.
        outState.putParcelable("photoUri", photoUri)
        outState.putParcelable("prizeUri", prizeUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        barcodeClient.close()
        textClient.close()
    }

    private fun refresh() {
        // Periods must be reloaded before showPrize, because showPrize looks up targetKey's result
        // in this list.
        periods = Invoice.allPeriods(this)
        showPrize()
    }

    /** 「現在」顯示的是哪一期：有待帶入的期就優先，否則抓第一個已開獎的期 */
    private fun targetKey(): String {
        // A pending key counts only if it has 5 characters. Otherwise the first listed period
        // whose draw date is today or earlier wins; periods with no draw date are skipped.
        // Invoice.periodKeyOf(today) is the fallback.
        pendingKey?.takeIf { it.length == 5 }?.let { return it }
        val today = LocalDate.now()
        return periods.firstOrNull { p -> p.draw?.let { !it.isAfter(today) } == true }?.key
            ?: Invoice.periodKeyOf(today)
    }

    private fun showPrize() {
        val key = targetKey()
        // p may be null when the target period has no entry. Every field is then cleared, and
        // missing first-prize slots become empty.
        val p = periods.firstOrNull { it.key == key }
        val label = Invoice.periodLabelOf(key)
        tvPrizeInfo.text = when {
            p == null || !p.filled() ->
                "$label・還沒有號碼，按下面「拍中獎號碼」帶入（也可以自己打）"
            // The source value decides the label: manual entries get the typed-or-photographed
            // wording, and anything else is treated as the built-in announcement.
            p.source == "手動輸入" -> "$label・你拍進來或自己打的號碼"
            else -> "$label・財政部公告（內建快照 ${Invoice.builtinFetched}）"
        }
        etSpecial.setText(p?.special ?: "")
        etGrand.setText(p?.grand ?: "")
        val f = p?.first ?: emptyList()
        etFirst1.setText(f.getOrNull(0) ?: "")
        etFirst2.setText(f.getOrNull(1) ?: "")
        etFirst3.setText(f.getOrNull(2) ?: "")
        etExtra.setText(p?.extra6?.joinToString("、") ?: "")
    }

    /**
     * Saves to whichever period targetKey picks, so a period read from a photo takes priority over
     * the default.
     */
    private fun saveNumbers() {
        val key = targetKey()
        val sp = etSpecial.text.toString().trim()
        val gr = etGrand.text.toString().trim()
        val f1 = etFirst1.text.toString().trim()
        val f2 = etFirst2.text.toString().trim()
        val f3 = etFirst3.text.toString().trim()
        val ex = etExtra.text.toString().trim()

        // 格式先驗，打錯位數馬上說
        for ((name, v) in listOf("特別獎" to sp, "特獎" to gr, "頭獎 1" to f1,
            "頭獎 2" to f2, "頭獎 3" to f3)) {
            // Blank fields are allowed and skipped. A non-blank field must pass isEightDigits, or
            // the first bad one is reported and nothing is saved.
            if (v.isEmpty()) continue
            if (!Invoice.isEightDigits(v)) {
                tvPrizeScan.text = "$name 必須是 8 個數字（現在是「$v」）"
                return
            }
        }
        // Extra sixth-prize groups may be split by any listed separator. "123、456 789" becomes
        // [123, 456, 789], while "12a" or "1234" rejects the whole save.
        val ex6 = ex.split("、", ",", "，", " ", ".", "-", "－")
            .map { it.trim() }.filter { it.isNotEmpty() }
        for (e in ex6) {
            if (e.length != 3 || !e.all { it.isDigit() }) {
                tvPrizeScan.text = "增開六獎每組是 3 個數字（「$e」不對）"
                return
            }
        }

        // Blank first-prize fields are dropped, so the saved list holds zero to three entries.
        val fs = listOf(f1, f2, f3).filter { it.isNotEmpty() }
        Invoice.saveManual(this, key, sp, gr, fs, ex6)
        // Pinning the key keeps showPrize on the period just saved, even if the default target
        // differs.
        pendingKey = key
        refresh()
        tvPrizeScan.text = "${Invoice.periodLabelOf(key)} 的號碼已存到這支手機。"
    }

    private fun clearNumbers() {
        val key = targetKey()
        val label = Invoice.periodLabelOf(key)
        // Only manually saved numbers can be cleared. Built-in numbers stay, and refresh shows
        // them again after a clear.
        val manual = Invoice.manual(this, key)
        if (manual == null || !manual.filled()) {
            tvPrizeScan.text = if (Invoice.builtin(this, key) != null) {
                "$label 用的是內建公告號碼，沒有你自己的版本要清。"
            } else "$label 沒有存過號碼。"
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清除 $label 的號碼？")
            .setMessage("你為這一期存的號碼會從手機刪掉。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                Invoice.clearManual(this, key)
                refresh()
                tvPrizeScan.text = if (Invoice.builtin(this, key) != null)
                    "$label 已改回財政部公告的號碼。" else "$label 的號碼已清除。"
            }
            .show()
    }

    /**
     * periodKey is passed only by scanImage when the photo revealed its period. Typed checks pass
     * null and are compared with every eligible period.
     */
    private fun check(periodKey: String? = null) {
        val inv = Invoice.normalizeInvoice(etInvoice.text.toString())
        if (!Invoice.isEightDigits(inv)) {
            tvResult.text = "請輸入 8 個數字（AB-12345678 只打 12345678）"
            return
        }
        val today = LocalDate.now()
        // A period can be checked only if its numbers are filled in, its draw date is on or before
        // today, and its claim window has not closed. A null claimEnd counts as still open.
        // An invoice read with its period (periodKey) is checked against that period alone.
        val eligible = periods.filter { p ->
            p.filled() && p.draw != null && !p.draw.isAfter(today) &&
                p.claimEnd?.isBefore(today) != true && (periodKey == null || p.key == periodKey)
        }
        if (eligible.isEmpty()) {
            tvResult.text = "還沒有可以對的號碼。先按上面「拍中獎號碼」。"
            return
        }
        // 取中獎金額最大的那期顯示
        var best: Pair<Invoice.Period, Invoice.Hit>? = null
        for (p in eligible) {
            val h = Invoice.match(inv, p) ?: continue
            if (best == null || h.amount > best.second.amount) best = p to h
        }

        // Each invoice counts once, and only its best hit is added, even if it won in several
        // periods.
        checked++
        if (best != null) totalWin += best.second.amount
        addResultRow(inv, best)

        val line = if (best == null) {
            "這一張沒中（對過 ${eligible.size} 期）"
        } else {
            val (p, h) = best
            "這一張：${Invoice.periodLabelOf(p.key)} ${h.tier} ${Invoice.money(h.amount)}" +
                "（對中末 ${h.digits} 碼）"
        }
        tvResult.text = "已對 $checked 張・中獎合計 ${Invoice.money(totalWin)}\n$line" +
            "\n（明細在最下面；收起鍵盤就看得到）"
        // Clearing and refocusing the field lets the next number be typed at once.
        etInvoice.setText("")
        etInvoice.requestFocus()
    }

    private fun addResultRow(number: String, best: Pair<Invoice.Period, Invoice.Hit>?) {
        val hit = best?.second
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(9), dp(12), dp(9))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                // Winning rows get the gold fill and border; losing rows get the pale ones.
                setColor(if (hit != null) Color.parseColor("#F3E7C4") else Color.parseColor("#FFFDF7"))
                setStroke(dp(1), if (hit != null) Color.parseColor("#C8A951") else Color.parseColor("#E2D8C3"))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, dp(4), 0, 0) }
        }
        row.addView(TextView(this).apply {
            text = number
            textSize = 17f
            typeface = Typeface.MONOSPACE
            setTextColor(Color.parseColor("#1A1A1A"))
        })
        row.addView(TextView(this).apply {
            text = if (hit != null) {
                "${Invoice.periodLabelOf(best.first.key)}・中 ${hit.tier}・${Invoice.money(hit.amount)}" +
                    "（末 ${hit.digits} 碼，對照 ${hit.base}）"
            } else "沒中"
            textSize = 12f
            setTextColor(if (hit != null) Color.parseColor("#8E1B14") else Color.parseColor("#9C9184"))
            setPadding(0, dp(2), 0, 0)
        })
        // Index 0 puts the newest result at the top of resultBox.
        resultBox.addView(row, 0) // 最新的放最上面
    }

    // ---------------- 拍中獎號碼公告 ----------------

    private fun takePrizePhoto() {
        if (prizeScanning) return
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        // Before each new shot, keeps the four newest files in the shared photos folder, which
        // holds both prize and invoice photos. Older ones are deleted, with failed deletes
        // ignored.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(4)?.forEach { runCatching { it.delete() } }
        val file = File(dir, "prize_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The URI and flag are set before launching, because the result callback reads them.
        prizeUri = uri
        prizeScanning = true
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            prizeCameraLauncher.launch(intent)
            tvPrizeScan.text = "相機開啟中…把「特別獎、特獎、頭獎」那一段拍進去。"
        } catch (_: Exception) {
            prizeScanning = false
            tvPrizeScan.text = "找不到相機 App，可以按「從相簿選」。"
        }
    }

    private fun readPrizeImage(uri: Uri) {
        tvPrizeScan.text = "讀中獎號碼中…"
        lifecycleScope.launch {
            // Decoding runs on IO. Any exception becomes null, which shows the unreadable-image
            // message.
            val srcBmp = withContext(Dispatchers.IO) {
                runCatching {
                    ReadPrizeImageDecode(this@InvoiceActivity, uri).invoke()
                }.getOrNull()
            }
            if (srcBmp == null) {
                tvPrizeScan.text = "這張圖讀不進來，換一張或重拍。"
                return@launch
            }
            // An OCR failure becomes an empty list, so it falls through to the not-found message
            // instead of crashing.
            val lines = try {
                recognizeLines(srcBmp)
            } catch (_: Exception) {
                emptyList()
            }
            // The bitmap is freed only after recognition, which still needs its pixels.
            withContext(Dispatchers.IO) { srcBmp.recycle() }
            val text = lines.joinToString("\n")
            val prize = InvoiceScan.prizesFromText(text)
            if (prize == null) {
                Log.d("PrizeOcr", text)
                // 沒抓到完整一組：把讀到的前段給使用者看
                val shown = text.replace("\n", " ").trim().take(80)
                tvPrizeScan.text = "沒讀到中獎號碼。要拍到「特別獎、特獎、頭獎」這幾個字，" +
                    "連後面的 8 碼號碼一起拍清楚。" +
                    if (shown.isNotBlank()) "\n（只讀到：$shown）" else ""
                return@launch
            }
            // 抓到哪一期以照片上的為準；照片上沒有期別就用現在這期
            pendingKey = prize.periodKey
            val key = targetKey()
            Invoice.saveManual(this@InvoiceActivity, key, prize.special, prize.grand,
                prize.first, prize.extra6)
            refresh()
            val extraNote = if (prize.extra6.isEmpty()) ""
                else "、增開六獎 ${prize.extra6.joinToString("、")}"
            tvPrizeScan.text = "讀到 ${Invoice.periodLabelOf(key)}：" +
                "特別獎 ${prize.special}、特獎 ${prize.grand}、頭獎 ${prize.first.joinToString("、")}" +
                "$extraNote・已帶入"
        }
    }

    // ---------------- 掃發票號碼 ----------------

    private fun takeInvoicePhoto() {
        if (scanning) return
        // 快取裡的舊照片只留最新 4 張
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        // Same four-newest pruning as the prize photo, in the same folder.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(4)?.forEach { runCatching { it.delete() } }
        val file = File(dir, "inv_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        photoUri = uri
        scanning = true
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            cameraLauncher.launch(intent)
            tvScanInfo.text = "相機開啟中…把整張發票拍進去（QR 與號碼都要在畫面內）"
        } catch (_: Exception) {
            scanning = false
            tvScanInfo.text = "找不到相機 App，可以按「從相簿選」或直接打 8 碼。"
        }
    }

    private fun scanImage(uri: Uri) {
        tvScanInfo.text = "讀發票中…（先解 QR／條碼，再讀數字）"
        lifecycleScope.launch {
            val srcBmp = withContext(Dispatchers.IO) {
                runCatching {
                    ScanImageDecode(this@InvoiceActivity, uri).invoke()
                }.getOrNull()
            }
            if (srcBmp == null) {
                tvScanInfo.text = "這張圖讀不進來，換一張或重拍。"
                return@launch
            }
            // 預覽用另一份，辨識用的原圖稍後回收
            ivInvoice.visibility = View.VISIBLE
            // The preview uses its own copy because srcBmp is recycled once reading is done;
            // showing the original would leave the ImageView with a recycled bitmap.
            val preview = withContext(Dispatchers.IO) { srcBmp.copy(Bitmap.Config.ARGB_8888, false) }
            ivInvoice.setImageBitmap(preview)

            // Barcode decoding and text recognition both run on srcBmp here, before the recycle on
            // the next line.
            val hit = withContext(Dispatchers.IO) { ScanImageReadInvoice(this@InvoiceActivity, srcBmp).invoke() }
            withContext(Dispatchers.IO) { srcBmp.recycle() } // 辨識完就回收原圖
            if (hit == null) {
                tvScanInfo.text = "這張沒讀到發票號碼。\n" +
                    "・電子發票：QR code 要在畫面內、不要離太遠、不要反光\n" +
                    "・舊式長條發票：只有印刷數字，靠近拍清楚那一行\n" +
                    "・也可以直接打右邊那 8 碼"
                return@launch
            }
            etInvoice.setText(hit.number)
            tvScanInfo.text = "讀到 ${hit.number}（來源：${hit.source}）・已自動對獎\n" +
                (if (hit.raw.isNotBlank()) "原始內容：${hit.raw}\n" else "")
            // 讀到就直接比對
            tvScanInfo.text = tvScanInfo.text.toString().trimEnd()
            // The scanned period, if any, limits the check to that period alone; when it is null,
            // every eligible period is tried.
            check(hit.periodKey)
        }
    }

    /**
     * raw is kept to at most 40 characters for display. periodKey is null when neither the QR date
     * nor the text gave a period.
     */
    data class ScanHit(
        val number: String, val source: String, val raw: String, val periodKey: String?
    )

    /** QR／條碼 → 文字辨識抽號碼。各段都包住，任一段丟例外就換下一段。 */
    suspend fun readInvoice(bmp: Bitmap): ScanHit? {
        /**
         * Keeps the first period date found on a barcode that yielded no number, so the text path
         * can still use it.
         */
        var periodFromQr: String? = null
        // 先解 QR／條碼
        try {
            for (raw in scanBarcodes(bmp)) {
                // The first barcode that yields an invoice number ends the search, using that
                // barcode's own date for the period.
                InvoiceScan.fromBarcode(raw)?.let {
                    // 用 QR 上的日期推這張發票的期
                    val periodKey = InvoiceScan.dateFromQr(raw)?.let { d -> InvoiceScan.keyOfRocDate(d) }
                    return ScanHit(it, "QR／條碼", raw.take(40), periodKey)
                }
                if (periodFromQr == null) periodFromQr = InvoiceScan.dateFromQr(raw)?.let { InvoiceScan.keyOfRocDate(it) }
            }
        } catch (_: Exception) { }
        // 沒有 QR：用畫面上的文字抽
        val lines = try {
            recognizeLines(bmp)
        } catch (_: Exception) {
            emptyList()
        }
        val text = lines.joinToString("\n")
        /**
         * A period from the QR takes precedence over one found in the recognized text.
         */
        val period = periodFromQr ?: InvoiceScan.periodKeyFromText(text)
        // 先找「發票號碼」那一行和下一行
        val i = lines.indexOfFirst { it.contains("發票號碼") || it.contains("發票號") }
        if (i >= 0) {
            // Tries the labelled line and the one after it. minOf keeps j in range when the label
            // is the last line: with 6 lines and the label at index 5, only index 5 is tried.
            for (j in i..minOf(i + 1, lines.size - 1)) {
                InvoiceScan.fromText(lines[j])?.let { return ScanHit(it, "照片辨識", lines[j].take(40), period) }
            }
        }
        /**
         * Last resort: search all recognized text joined by newlines, keeping a flattened
         * 40-character excerpt.
         */
        InvoiceScan.fromText(text)?.let { return ScanHit(it, "照片辨識", text.replace("\n", " ").take(40), period) }
        return null
    }

    /**
     * Wraps the ML Kit task in a coroutine. A failure resumes with an empty list, and the isActive
     * checks skip resuming after cancellation. Barcodes with no rawValue are dropped. Rotation 0
     * treats the bitmap as upright.
     */
    private suspend fun scanBarcodes(bitmap: Bitmap): List<String> =
        suspendCancellableCoroutine { cont ->
            barcodeClient.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { barcodes ->
                    if (cont.isActive) cont.resume(barcodes.mapNotNull { it.rawValue })
                }
                .addOnFailureListener {
                    if (cont.isActive) cont.resume(emptyList())
                }
        }

    /**
     * Flattens recognized text into lines, block by block in the order ML Kit returns them; a
     * failure yields an empty list.
     */
    private suspend fun recognizeLines(bitmap: Bitmap): List<String> =
        suspendCancellableCoroutine { cont ->
            textClient.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { vt -> if (cont.isActive) cont.resume(vt.textBlocks.flatMap { it.lines.map { l -> l.text } }) }
                .addOnFailureListener { if (cont.isActive) cont.resume(emptyList()) }
        }
}
