/*
 * Judges whether a label photo is good enough to read and turns that judgement into user advice.
 * inspect takes OCR lines, the full text, a highlight ratio and a failure count, and derives a
 * median text-height ratio and average confidence. It then picks one Verdict by fixed priority.
 * The highlight value comes from highlightRatio, which measures the share of very bright pixels in
 * a downscaled copy of the bitmap. advice turns the Report into a title and action, and code maps
 * each verdict to a short string.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap
import android.graphics.Color

/**
 * 拍照品質檢查（純函式）：行高、反光、拍錯面，並給出對應的建議。
 */
object Health {

    /** 行高中位 / 影像高低於此 → 太遠（TOO_FAR）。 */
    private const val RED_RATIO = 0.02f
    /** 行高中位 / 影像高低於此 → marginal。 */
    private const val YELLOW_RATIO = 0.05f
    /** 縮圖中灰度 >240 像素比例高於此 → 反光過強。 */
    private const val MAX_HIGHLIGHT = 0.15f

    enum class Verdict { OK, MARGINAL, TOO_FAR, GLARE, WRONG_SIDE, CHANGE_PACKAGE }

    data class Advice(val title: String, val action: String, val level: Int)
    // level：0=沒問題，數字越大越嚴重

    data class Report(
        val verdict: Verdict,
        val medianLineHeight: Float,  // 行高中位 / 影像高
        val highlightRatio: Float,
        val hasSection: Boolean,
        val sawNutrition: Boolean,
        val consecutiveFails: Int,
        val suggestChangePackage: Boolean,
        val avgConf: Float            // 各行置信平均（只計 >0 的值；沒有則為 -1）
    )

    /** 影像品質判定：看行高、反光，以及是否只拍到營養標示那一面。 */
    fun inspect(imgHeight: Int, lines: List<IngredientParser.OcrLine>, hasSection: Boolean, fullText: String, highlight: Float, consecutiveFails: Int): Report {
        /**
         * Skips lines with a negative left edge or no positive height, then sorts the heights so
         * the median can be read by index.
         */
        val heights = lines.filter { it.left >= 0 && it.bottom > it.top }.map { (it.bottom - it.top).toFloat() }.sorted()
        /**
         * Picks the upper middle when the count is even, so four heights give index 2.
         */
        val median = if (heights.isEmpty()) 0f else heights[heights.size / 2]
        /**
         * For example, a 30 px median in a 2000 px image gives 0.015, which is below RED_RATIO, so
         * the verdict is TOO_FAR.
         */
        val medianLineHeight = if (imgHeight <= 0) 0f else median / imgHeight
        val sawNutrition = fullText.contains("營養標示") || fullText.contains("營養成份")
        val conf = lines.map { it.conf }.filter { it > 0f }
        val avgConf = if (conf.isEmpty()) -1f else conf.average().toFloat()

        /**
         * The branch order sets the priority. A ratio of 0, meaning no usable lines or a
         * non-positive image height, skips both size checks. CHANGE_PACKAGE is never chosen here.
         */
        val verdict = when {
            medianLineHeight > 0f && medianLineHeight < RED_RATIO -> Verdict.TOO_FAR
            highlight > MAX_HIGHLIGHT -> Verdict.GLARE
            !hasSection && sawNutrition -> Verdict.WRONG_SIDE
            medianLineHeight > 0f && medianLineHeight < YELLOW_RATIO -> Verdict.MARGINAL
            else -> Verdict.OK
        }

        /**
         * Suggests a package change only when there is a problem and there have been at least
         * three consecutive failures.
         */
        val suggest = verdict != Verdict.OK && consecutiveFails >= 3
        return Report(verdict, medianLineHeight, highlight, hasSection, sawNutrition, consecutiveFails, suggest, avgConf)
    }

    /** 建議換包且有問題時，在建議後附上「換一包同款，找一包比較平的」。 */
    fun advice(r: Report): Advice {
        val a = baseAdvice(r)
        // An OK report has level 0, so it never gets the extra sentence. Any advice that does get
        // it is raised to level 2.
        if (r.suggestChangePackage && a.level > 0) {
            return Advice(a.title, a.action + "。如果試過還是不行，換一包同款，找一包比較平、比較不反光的。", 2)
        }
        return a
    }

    private fun baseAdvice(r: Report): Advice = when (r.verdict) {
        Verdict.OK -> Advice("", "", 0)
        Verdict.MARGINAL -> Advice("字偏小，讀起來會出錯", "先看下面的結果對不對；要更準就再靠近一點重拍（不影響你繼續）", 1)
        Verdict.TOO_FAR -> Advice("字太小了，這樣讀不準", "靠近一點，讓那幾行字佔滿畫面的一半（不是用螢幕放大，放大沒有用）", 1)
        Verdict.GLARE -> Advice("反光了，字被光蓋住", "換個角度，讓光從側面來；不要讓手機的影子壓在標籤上", 2)
        Verdict.WRONG_SIDE -> Advice("這面只有營養標示，沒有成分表", "翻到另一面或側面找「成分／原料／內容物」那一塊", 1)
        Verdict.CHANGE_PACKAGE -> Advice("這張真的讀不到", "換一包同款商品，或把包裝壓平再拍", 2)
    }

    fun code(v: Verdict): String = when (v) {
        Verdict.OK -> "ok"
        Verdict.MARGINAL -> "marginal"
        Verdict.TOO_FAR -> "far"
        Verdict.GLARE -> "glare"
        Verdict.WRONG_SIDE -> "wrong_side"
        Verdict.CHANGE_PACKAGE -> "change_package"
    }

    fun highlightRatio(bmp: Bitmap): Float {
        val tw = 160
        // Keeps the aspect ratio, so a 4000×3000 image becomes 160×120. The height never drops
        // below 1.
        val th = (bmp.height * tw.toFloat() / bmp.width).toInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(bmp, tw, th, true)
        var hi = 0; var total = 0
        // Samples every second pixel in both directions, so a 160×120 thumbnail yields 80×60 =
        // 4800 samples.
        for (y in 0 until small.height step 2) for (x in 0 until small.width step 2) {
            val p = small.getPixel(x, y)
            // Computes luma with the Rec. 601 weights. A pixel counts as highlight only above 240
            // on the 0–255 scale.
            val g = (0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p))
            if (g > 240) hi++
            total++
        }
        small.recycle()
        return if (total == 0) 0f else hi.toFloat() / total
    }
}
