/*
 * Holds a fixed table of nineteen food-container materials and turns a user's chosen usage
 * situations into verdicts for one material. Each entry in materials carries descriptive text and
 * three Level ratings. The situations list defines both the accepted situation keys and the order
 * in which verdicts are reported. evaluate walks that list, keeps only the entries present in the
 * caller's set, and asks the private check for each one; check matches first on the situation
 * string, then on the material id, to pick a Level and a hint. check reads only the id, so the
 * Level fields stored in Material do not change its result.
 */
package com.lantarex.foodgod

/**
 * As a Kotlin object this is a single shared instance; materials and situations are built once on
 * first access and are exposed as read-only List values.
 */
object Container {

    /** 判斷結果等級 */
    enum class Level {
        OK,     // 可以
        CARE,   // 有限 / 需注意
        NO,     // 不要
        /**
         * check returns this in two cases: a situation string it does not match, which comes with
         * empty text, and, in the microwave and acid branches, an id those branches do not list.
         * Every id in materials is listed in both branches, so from evaluate it only appears for a
         * Material built outside the table.
         */
        NA      // 不適用 / 無資料
    }

    /**
     * id is the key used by byId and by every branch of check. Plastics use their recycling code
     * as a digit string, "1" to "7", and the other materials use lowercase words such as "ss300".
     * All nineteen ids in materials are distinct.
     */
    data class Material(
        val id: String,
        val short: String,        // 簡稱 (PP、馬口鐵…)
        val name: String,         // 全名
        val group: String,        // 大類
        val heat: String,         // 耐熱上限描述
        val microwave: Level,
        val hotFood: Level,
        val reuse: Level,
        val risk: String,         // 主要叮嚀
        val source: String        // 資料來源
    )

    /**
     * One verdict for a single situation; evaluate returns one Line per chosen situation that
     * appears in situations.
     */
    data class Line(val level: Level, val text: String)

    // ---- 19 種材質 ----
    val materials: List<Material> = listOf(
        Material("1", "1 PET", "PET（寶特瓶）", "塑膠",
            "耐熱上限 60–85°C", Level.NO, Level.NO, Level.NO,
            "高溫會變形，並可能釋出銻；不適合裝熱飲或重複使用。",
            "食藥署：PET 適用常溫飲料；耐熱溫度依產品標示"),
        Material("2", "2 HDPE", "HDPE（高密度聚乙烯）", "塑膠",
            "耐熱上限 90–110°C", Level.NO, Level.CARE, Level.OK,
            "耐熱中等，可裝溫食但不建議裝滾燙食物；食品用途較少見。",
            "食藥署：耐熱約 90–110°C"),
        Material("3", "3 PVC", "PVC（聚氯乙烯）", "塑膠",
            "耐熱上限 60–80°C", Level.NO, Level.NO, Level.NO,
            "含塑化劑，遇熱、遇油容易溶出；食品容器已少見，多用於保鮮膜。",
            "食藥署：PVC 食品容器使用受限制"),
        Material("4", "4 LDPE", "LDPE（低密度聚乙烯）", "塑膠",
            "耐熱上限 70–90°C", Level.NO, Level.NO, Level.OK,
            "保鮮膜多為此材質；接觸油脂或加熱時可能溶出，不要貼著食物。",
            "食藥署：保鮮膜應避免接觸食物表面，尤其油脂"),
        Material("5", "5 PP", "PP（聚丙烯）", "塑膠",
            "耐熱上限 100–140°C", Level.OK, Level.OK, Level.OK,
            "回收碼 1–7 裡唯一適合微波與裝熱食的材質，可重複使用。",
            "食藥署：PP 耐熱可達 140°C，可微波（仍要看容器標示）"),
        Material("6", "6 PS", "PS（聚苯乙烯）", "塑膠",
            "耐熱上限 70–90°C", Level.NO, Level.NO, Level.NO,
            "耐熱低、耐油差；裝熱食或油炸物可能釋出苯乙烯，冷凍後容易脆裂。",
            "食藥署：PS 不適合盛裝高溫或高油食品"),
        Material("7", "7 其他", "其他塑膠（含 PC、美耐皿等）", "塑膠",
            "上限視材質（須看產品標示）", Level.CARE, Level.CARE, Level.CARE,
            "同一個號碼底下材質差很多：PC 可能含雙酚 A（BPA）、美耐皿不可微波。要看容器標示才能判斷。",
            "食藥署：第 7 類須依產品標示判讀"),
        Material("tin", "馬口鐵", "馬口鐵罐頭", "金屬",
            "上限遠高於烹調溫度；開罐後不建議連罐加熱", Level.NO, Level.CARE, Level.NO,
            "開罐後內壁塗層易破損，錫／鐵可能溶出；酸性食品（番茄、水果）更快。開罐後換容器、冷藏 2 天內吃完。",
            "食藥署：罐頭開封後應換容器保存並儘速食用"),
        Material("alucan", "鋁罐", "鋁罐飲料", "金屬",
            "不建議加熱（上限不適用）", Level.NO, Level.NO, Level.NO,
            "內壁有塗層；長時間盛裝酸性飲料（可樂、果汁）可能增加鋁溶出。",
            "食藥署：鋁罐塗層完整時可正常使用，避免長時間盛裝酸性飲料"),
        Material("foil", "鋁箔", "鋁箔（鋁箔紙、鋁箔袋）", "金屬",
            "可微波，但不可直接接觸火源", Level.CARE, Level.CARE, Level.NO,
            "可微波，但不要讓鋁箔直接接觸酸性或高鹽食物長時間加熱；不能進烤箱火源或瓦斯爐。",
            "食藥署：鋁箔可微波，避免接觸酸性／高鹽食物長時間加熱"),
        Material("ss200", "200 系", "不鏽鋼 200 系", "金屬",
            "上限遠高於烹調溫度", Level.NO, Level.CARE, Level.OK,
            "鎳含量較高、較少用於餐具；合法產品仍符合衛生標準。",
            "食藥署 2012 檢測：合法 200 系不鏽鋼鎳溶出遠低於人體攝取量"),
        Material("ss300", "300 系", "不鏽鋼 300 系（304／316、18-8）", "金屬",
            "上限遠高於烹調溫度", Level.NO, Level.OK, Level.OK,
            "餐具主流材質，耐酸鹼、耐熱，是最穩定的選擇。",
            "食藥署：304／316 為餐具常用不鏽鋼"),
        Material("ss430", "400 系", "不鏽鋼 400 系（430）", "金屬",
            "上限遠高於烹調溫度", Level.NO, Level.CARE, Level.OK,
            "有磁性、硬度佳，多做刀具與鍋具內層；耐蝕性比 300 系差一些。",
            "食藥署：400 系含鉻、有磁性，硬度佳"),
        Material("iron", "鑄鐵", "鑄鐵鍋", "金屬",
            "上限遠高於烹調溫度", Level.NO, Level.CARE, Level.OK,
            "酸性食物（番茄、醋）不宜久煮，會溶出較多鐵並破壞鍋面。",
            "食品科學通則：鑄鐵遇酸鐵溶出增加"),
        Material("copper", "銅鍋", "銅鍋", "金屬",
            "上限遠高於烹調溫度", Level.NO, Level.NO, Level.OK,
            "需有內襯，不可直接接觸酸性食物（銅溶出）。",
            "食藥署：銅器應有內襯，避免接觸酸性食品"),
        Material("glass", "玻璃", "玻璃容器", "其他",
            "耐熱玻璃上限高於 120°C；一般玻璃怕溫差",
            Level.OK, Level.OK, Level.OK,
            "耐熱玻璃（如硼矽酸玻璃）可微波、可裝熱食；一般玻璃遇溫差會裂。",
            "食藥署：玻璃容器可微波，但須注意耐熱標示"),
        Material("ceramic", "陶瓷", "陶瓷／瓷器", "其他",
            "上限遠高於烹調溫度", Level.OK, Level.OK, Level.OK,
            "可微波；要注意釉面鉛、鎘溶出（食藥署有溶出限量），有裂痕、龜裂就別用。",
            "食藥署：陶瓷器鉛鎘溶出試驗有法定限量"),
        Material("paper", "紙容器", "紙容器（紙杯、紙碗、紙餐盒）", "其他",
            "上限 90–100°C（依淋膜與標示）", Level.CARE, Level.CARE, Level.NO,
            "內層是 PE 淋膜；可短時間微波但要看標示，不宜盛裝高油、長時間高溫。一次性使用。",
            "食藥署：紙類食品容器應符合溶出與耐熱規定"),
        Material("melamine", "美耐皿", "美耐皿（熱固性塑膠）", "其他",
            "上限約 110–130°C，但不可微波",
            Level.NO, Level.CARE, Level.OK,
            "不可微波、不宜盛裝滾燙或酸性食物；刮傷、霧化就該換。",
            "食藥署：美耐皿不可微波，破損應汰換")
    )

    // ---- 6 個使用情境 ----
    val situations: List<String> = listOf(
        "微波", "酸性食物（pH<4.5）", "高油", "冷凍", "超過 100°C", "重複使用"
    )

    /**
     * Linear scan that returns the first entry with an equal id, or null when nothing matches; ids
     * are unique, so at most one entry can match.
     */
    fun byId(id: String): Material? = materials.firstOrNull { it.id == id }

    /**
     * The when is exhaustive over Level without an else, so adding a Level value will not compile
     * until a label is given here.
     */
    fun label(level: Level): String = when (level) {
        Level.OK -> "可以"
        Level.CARE -> "有限"
        Level.NO -> "不要"
        Level.NA -> "—"
    }

    /** 依選定的情境，產生此材質的判斷文字 */
    fun evaluate(m: Material, chosen: Set<String>): List<Line> {
        // Results are collected in the order of situations, not the iteration order of chosen.
        val out = mutableListOf<Line>()
        // Iterating situations rather than chosen fixes the output order and silently drops any
        // chosen string that is not one of the six keys. For example, with id "5" and chosen
        // {"重複使用", "微波"}, the result is the microwave Line (OK) followed by the reuse Line (OK).
        for (s in situations) {
            // Membership is exact string equality, so a caller must pass the same strings held in
            // situations, including the full-width parentheses and the space in "超過 100°C".
            if (s !in chosen) continue
            // Each of the six keys has its own branch in check, so the empty-text NA fallback is
            // never reached from here. Inside a branch, an id that is not named falls to that
            // branch's else: CARE for 高油, 冷凍 and 重複使用, NO for 超過 100°C. For example, "ss200" under
            // 高油 yields CARE, and "2" under 超過 100°C yields NO.
            out.add(check(m, s))
        }
        // An empty chosen set, or one with no recognised keys, gives an empty list rather than
        // null.
        return out
    }

    /** 單一情境下此材質的判斷；未知情境回傳空白的 NA */
    private fun check(m: Material, situation: String): Line = when (situation) {
        "微波" -> when (m.id) {
            "5" -> Line(Level.OK, "PP 可以微波（仍要蓋子打開、看容器標示）")
            "glass" -> Line(Level.OK, "玻璃可以微波；耐熱玻璃更安全，一般玻璃怕溫差")
            "ceramic" -> Line(Level.OK, "陶瓷可以微波；有裂痕、釉面龜裂就不要用")
            "foil" -> Line(Level.CARE, "鋁箔可微波，但不可直接接觸火源，也不要接觸酸性食物長時間加熱")
            "paper" -> Line(Level.CARE, "紙容器只能短時間微波，且要看耐熱標示；高油食物不要")
            "1" -> Line(Level.NO, "PET 不可微波：60–85°C 就變形，還可能釋出銻")
            "2" -> Line(Level.NO, "HDPE 不建議微波（耐熱 90–110°C，容易超過）")
            "3" -> Line(Level.NO, "PVC 不可微波：遇熱、遇油易溶出塑化劑")
            "4" -> Line(Level.NO, "LDPE 不可微波；保鮮膜也不要接觸食物加熱")
            "6" -> Line(Level.NO, "PS 不可微波：70–90°C 就變形，熱食可能釋出苯乙烯")
            "7" -> Line(Level.CARE, "第 7 類要看標示：PC 不建議微波，美耐皿不可微波")
            "alucan", "copper", "melamine", "tin", "iron", "ss200", "ss300", "ss430" ->
                Line(Level.NO, "金屬與美耐皿一律不可微波（會打火或釋出物質）")
            else -> Line(Level.NA, "無法判定")
        }
        "酸性食物（pH<4.5）" -> when (m.id) {
            "copper" -> Line(Level.NO, "銅遇酸溶出，沒有內襯的銅鍋不要煮酸性食物")
            "alucan", "foil" -> Line(Level.NO, "鋁遇酸容易溶出：不要長時間盛裝可樂、果汁、醋")
            "tin" -> Line(Level.NO, "馬口鐵遇酸溶出更快：酸性食品開罐後就要換容器")
            "3" -> Line(Level.NO, "PVC 遇酸、遇油都容易溶出塑化劑")
            "1", "2", "4", "5", "6", "7", "melamine", "paper" ->
                Line(Level.CARE, "塑膠與紙容器裝酸性食物可以，但不要長時間存放或加熱")
            "ss200" -> Line(Level.CARE, "200 系耐蝕性較差，酸性食物不要長時間盛裝")
            "ss300", "ss430", "glass", "ceramic" ->
                Line(Level.OK, "不鏽鋼 300／400 系與玻璃陶瓷耐酸，正常使用沒問題")
            "iron" -> Line(Level.CARE, "鑄鐵遇酸鐵溶出增加，也會破壞鍋面：不要久煮")
            else -> Line(Level.NA, "無法判定")
        }
        "高油" -> when (m.id) {
            "3" -> Line(Level.NO, "PVC 遇油容易溶出塑化劑")
            "6" -> Line(Level.NO, "PS 耐油差：油炸、高油食物不要裝")
            "4" -> Line(Level.NO, "LDPE（保鮮膜）遇油易溶出：不要貼著油的食物")
            "paper" -> Line(Level.NO, "紙容器淋膜遇高油容易滲透、變軟，不建議")
            "5" -> Line(Level.OK, "PP 耐油，裝一般含油食物沒問題（仍要留意溫度）")
            "copper", "iron", "glass", "ceramic", "ss300", "ss430" ->
                Line(Level.OK, "金屬與玻璃陶瓷裝油沒問題（銅鍋仍需內襯）")
            else -> Line(Level.CARE, "可以裝，但不要長時間高溫保存")
        }
        "冷凍" -> when (m.id) {
            "2", "4", "5" -> Line(Level.OK, "PE／PP 耐冷凍，適合分裝冷凍")
            "6" -> Line(Level.NO, "PS 冷凍後容易脆裂")
            "1" -> Line(Level.CARE, "PET 冷凍可以，但退冰後不要再裝熱的")
            "glass" -> Line(Level.CARE, "非耐熱玻璃冷凍會裂；要冷凍請用耐熱玻璃或留空間")
            "alucan", "tin" -> Line(Level.CARE, "罐頭不要連罐冷凍，液體膨脹會變形")
            else -> Line(Level.CARE, "可以冷凍，但退冰後不要直接加熱同一個容器")
        }
        "超過 100°C" -> when (m.id) {
            "copper", "iron", "ss200", "ss300", "ss430", "ceramic" ->
                Line(Level.OK, "金屬／陶瓷耐熱，可裝滾燙食物")
            "paper" -> Line(Level.NO, "紙容器不要裝滾燙或長時間高溫")
            "5" -> Line(Level.OK, "PP 耐熱上限 100–140°C，是塑膠裡唯一可以的（仍要看產品標示）")
            "7" -> Line(Level.CARE, "第 7 類要看標示，PC 不建議裝燙的")
            "glass" -> Line(Level.CARE, "只有耐熱玻璃可以；一般玻璃遇溫差會裂")
            "melamine" -> Line(Level.NO, "美耐皿不宜盛裝滾燙食物")
            "tin", "foil" -> Line(Level.CARE, "罐頭與鋁箔本身耐熱，但開罐後不要連罐加熱，鋁箔不可直接接觸火源")
            else -> Line(Level.NO, "耐熱上限低於 100°C，不要裝滾燙食物")
        }
        "重複使用" -> when (m.id) {
            "1" -> Line(Level.NO, "PET 是一次性的，重複用容易刮傷滋生細菌")
            "6" -> Line(Level.NO, "PS 不耐反覆清洗與加熱")
            "foil" -> Line(Level.NO, "鋁箔是一次性的")
            "melamine" -> Line(Level.CARE, "可重複使用，但刮傷、霧化就要汰換")
            "2", "4", "5" -> Line(Level.OK, "PP／HDPE／LDPE 可重複使用，但刮傷、霧化就換")
            "tin", "alucan", "paper" -> Line(Level.NO, "一次性／開罐後不建議重複使用")
            "3" -> Line(Level.NO, "PVC 遇熱、遇油易溶出塑化劑，不要重複使用")
            "glass", "ceramic", "ss300", "ss430" ->
                Line(Level.OK, "可以長期重複使用")
            else -> Line(Level.CARE, "可以重複使用，但要清洗乾淨、避免刮傷")
        }
        else -> Line(Level.NA, "")
    }
}
