/*
 * Checks Score and Health in plain JUnit: Score.compute sums complexity, density and contradiction
 * points into a total, and Health.inspect grades OCR lines into a verdict and measures that
 * Health.advice acts on.
 */
package com.lantarex.foodgod

import com.lantarex.foodgod.Health.Verdict
import com.lantarex.foodgod.IngredientParser.Ingredient
import com.lantarex.foodgod.IngredientParser.OcrLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoreHealthTest {
    /**
     * Builds n ingredients named i0, i1 and so on; the first adds are additives, and ingredient k
     * takes cats[k] as its category, or null.
     */
    private fun score(n: Int, adds: Int, vararg cats: String, section: String = "") =
        Score.compute(List(n) { Ingredient("i$it", it < adds, cats.getOrNull(it)) }, section)

    @Test fun tiers() {
        assertEquals(listOf("小妖", "妖", "妖", "大妖", "大妖", "妖王"), listOf(20, 21, 45, 46, 70, 71).map { Score.level(it) })
    }

    @Test fun complexityAndDensitySteps() {
        assertEquals(listOf(0, 10, 10, 18, 18, 24, 24, 30), listOf(5, 6, 10, 11, 15, 16, 20, 21).map { score(it, 0).complexity })
        assertEquals(listOf(0, 10, 10), listOf(19, 20, 21).map { score(it, 0).contradiction })
        // Density for 0 to 9 additives among 30 ingredients rises in steps of 8, up to 40.
        assertEquals(listOf(0, 8, 16, 16, 24, 24, 32, 32, 40), listOf(0, 1, 2, 3, 4, 5, 6, 8, 9).map { score(30, it).density })
    }

    @Test fun contradictions() {
        // Five additives out of 10 score 10, but five out of 11 do not, and four out of 4 score
        // nothing.
        assertEquals(listOf(10, 0, 0), listOf(score(10, 5), score(11, 5), score(4, 4)).map { it.contradiction })
        assertEquals(10, score(3, 2, "甜味劑", "天然香料").contradiction)
        assertEquals(0, score(3, 2, "著色劑", "防腐劑").contradiction)
        assertEquals(listOf(10, 10, 0), listOf("部分氫化油", "高果糖糖漿", "").map { score(1, 0, section = it).contradiction })
        assertEquals(10, score(1, 1, "著色劑", section = "不添加色素").contradiction)
        assertEquals(0, score(1, 1, "香料", section = "無添加防腐劑").contradiction)
        val r = score(20, 10, "甜味劑", "著色劑", section = "氫化油 無添加防腐劑")
        assertEquals(30, r.contradiction)
        assertEquals(4, r.notes.size)
        assertEquals(24 + 40 + 30, r.total)
    }

    /**
     * The frame is 1000 high: one line has height h and confidence conf, plus a height-1 line with
     * zero confidence.
     */
    private fun inspect(h: Int, highlight: Float = 0f, section: Boolean = true, text: String = "", fails: Int = 0, conf: Float = 0.9f) =
        Health.inspect(1000, listOf(OcrLine("x", 0, 0, 9, h, conf), OcrLine("y", -1, 0, 9, 1, 0f)), section, text, highlight, fails)

    @Test fun healthVerdicts() {
        // Small text wins over a highlight that would otherwise read as glare.
        assertEquals(Verdict.TOO_FAR, inspect(19, 0.5f, false, "營養標示").verdict)
        assertEquals(Verdict.GLARE, inspect(20, 0.16f, false, "營養標示").verdict)
        assertEquals(Verdict.WRONG_SIDE, inspect(20, 0.15f, false, "營養成份").verdict)
        assertEquals(Verdict.MARGINAL, inspect(49, 0f, false).verdict)
        assertEquals(Verdict.OK, inspect(50).verdict)
        assertEquals(Verdict.OK, Health.inspect(1000, emptyList(), true, "", 0f, 0).verdict)
        // Heights 10, 30, 50 and 70 give 50, the upper middle of an even count, taken over the
        // 1000 frame.
        assertEquals(50f / 1000, Health.inspect(1000, listOf(10, 30, 50, 70).map { OcrLine("", 0, 0, 1, it, 0f) }, true, "", 0f, 0).medianLineHeight)
    }

    @Test fun changePackageAndConfidence() {
        // Three failures with height-30 text suggest another pack, while five failures with
        // height-50 text do not.
        assertFalse(inspect(30, fails = 2).suggestChangePackage)
        val bad = inspect(30, fails = 3)
        assertTrue(bad.suggestChangePackage)
        assertEquals(2, Health.advice(bad).level)
        assertTrue("換一包同款" in Health.advice(bad).action)
        val ok = inspect(50, fails = 5)
        assertFalse(ok.suggestChangePackage)
        assertEquals(Health.Advice("", "", 0), Health.advice(ok))
        assertEquals(0.9f, ok.avgConf, 1e-6f)
        // Zero and negative confidences are skipped, and with none left avgConf is -1; below, 0.8
        // and 0.2 average to 0.5.
        assertEquals(-1f, inspect(50, conf = -0.5f).avgConf)
        assertEquals(0.5f, Health.inspect(1000, listOf(0.8f, 0.2f, 0f).map { OcrLine("", 0, 0, 1, 50, it) }, true, "", 0f, 0).avgConf, 1e-6f)
    }
}
