package com.lantarex.foodgod

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdditiveIndexActivityTest {
    private val db get() = AdditiveDb.entries

    @Test fun screen() {
        val a = Robolectric.buildActivity(AdditiveIndexActivity::class.java).setup().get()
        val list = a.findViewById<ListView>(R.id.list)
        val tvCount = a.findViewById<TextView>(R.id.tvCount)
        val search = a.findViewById<EditText>(R.id.etSearch)
        val chips = a.findViewById<LinearLayout>(R.id.chipBar)
        fun shown(n: Int) { assertEquals(n, list.adapter.count); assertTrue(tvCount.text.contains("$n")) }
        TestSupport.waitFor { list.adapter.count > 0 }
        shown(db.size)
        search.setText("食用紅色")
        shown(db.count { "食用紅色" in it.name })
        search.setText("")
        chips.getChildAt(1).performClick()
        shown(db.count { it.categoryCode == AdditiveDb.categoryList()[0].first })
        chips.getChildAt(0).performClick()
        a.findViewById<CheckBox>(R.id.cbSeen).performClick()
        shown(db.count { it.seen > 0 })

        shadowOf(list).populateItems()
        val e = list.adapter.getItem(0) as AdditiveDb.Entry
        shadowOf(list).performItemClick(0)
        val msg = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(AdditiveDb.plainCategory(e.category) in msg && AdditiveDb.question(e.category) in msg)
        a.findViewById<TextView>(R.id.btnBackIndex).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun filterRules() {
        AdditiveDb.ensureLoaded(RuntimeEnvironment.getApplication())
        fun names(q: String, code: String = "", seen: Boolean = false) =
            AdditiveIndexActivity.filter(q, code, seen).map { it.name }
        assertEquals(db.map { it.name }, names(" "))
        assertEquals(db.map { it.name }.filter { "苯甲酸" in it }, names("苯甲酸"))
        assertEquals(listOf("蔗糖素"), names("sucralose"))
        assertEquals(listOf("蔗糖素"), names("SUCRALOSE"))
        assertEquals(listOf(db[14].name), names(db[14].id))
        assertEquals(listOf("食用紅色六號"), names("胭脂紅"))
        assertEquals(listOf("天門冬醯苯丙胺酸甲酯"), names("阿斯巴"))
        val code = AdditiveDb.categoryList()[0].first
        assertEquals(db.filter { it.categoryCode == code }.map { it.name }, names("", code))
        assertEquals(db.filter { it.seen > 0 }.map { it.name }, names("", seen = true))
        assertEquals(db.filter { "食用紅色" in it.name && it.seen > 0 }.map { it.name }, names("食用紅色", seen = true))
        assertEquals(emptyList<String>(), names("食用紅色", code))
        assertEquals(emptyList<String>(), names("不存在"))
    }
}
