package com.lantarex.foodgod

import com.lantarex.foodgod.IngredientParser.Ingredient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IngredientParserTest {
    private val p = IngredientParser

    @Before fun load() = AdditiveDb.ensureLoaded(RuntimeEnvironment.getApplication())

    @Test fun labelToScore() {
        val s = p.section("品名：草莓優格\n成分：生乳、砂糖、修飾澱粉、己二烯酸鉀、阿斯巴甜、胭脂紅、香料\n營養標示 每份 100 公克")!!
        assertEquals("生乳、砂糖、修飾澱粉、己二烯酸鉀、阿斯巴甜、胭脂紅、香料", s)
        val ing = p.parse(s)
        assertEquals(listOf(null, null, null, "防腐劑", "甜味劑", "著色劑", "香料"), ing.map { it.category })
        assertEquals(listOf(false, false, false, true, true, true, true), ing.map { it.isAdditive })
        val r = Score.compute(ing, s)
        assertEquals(listOf(44, 10, 24, 10), listOf(r.total, r.complexity, r.density, r.contradiction))
        assertEquals("妖", r.level)
    }

    @Test fun sectionRules() {
        assertEquals("水、糖", p.section("原料:水、糖\n過敏原：無"))
        assertEquals("米、鹽", p.section("內容物 米、\n鹽 保存期限：一年"))
        assertEquals("麵粉", p.section("營養成分 熱量\n成份：麵粉\n有效日期 2025"))
        assertEquals("水", p.section("原料原產地：台灣 成分：水 淨重 300g"))
        assertEquals("茶", p.section("成分：茶\n產地：台灣"))
        assertEquals("茶", p.section("成分：茶"))
        assertNull(p.section("營養標示\n熱量 100 大卡"))
    }

    @Test fun splitRules() {
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "g"), p.split("a、b，c,d;e；f。g、、"))
        assertEquals(listOf("巧克力", "可可膏", "糖", "香料", "天然", "鹽"), p.split("巧克力（可可膏、糖）、香料(天然) 、鹽"))
    }

    @Test fun matchAndAssets() {
        assertEquals(Ingredient("山梨酸鉀", true, "防腐劑"), p.match("山梨酸鉀"))
        assertEquals("甜味劑", p.match("三氯蔗糖").category)
        assertEquals("防腐劑", p.match("己二烯酸鉀防腐劑").category)
        assertEquals("香料", p.match("天然香料").category)
        assertEquals(Ingredient("蔗糖", false, null), p.match("蔗糖"))
        val names = AdditiveDb.entries.map { it.name }.toSet()
        assertTrue(AdditiveDb.aliases.values.all { it in names })
        assertTrue(AdditiveDb.entries.all { AdditiveDb.plainCategory(it.category) != "" && AdditiveDb.question(it.category) != "" })
        val cl = AdditiveDb.categoryList()
        assertEquals("1" to "防腐劑", cl.first())
        assertEquals(listOf("9" to "著色劑", "10" to "香料", "11" to "調味劑"), cl.filter { it.first in setOf("9", "10", "11") })
        assertTrue(AdditiveDb.entries.count { it.seen > 0 } in 25 until AdditiveDb.entries.size)
    }
}
