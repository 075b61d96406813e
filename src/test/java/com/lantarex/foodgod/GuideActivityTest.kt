/*
 * Opens the guide screen, where tab buttons refill one title TextView and a box of TextView rows.
 * The screen opens on the usage-limits tab unless the intent carries a true "rescue" extra. The
 * last row of the rescue tab starts RescueActivity.
 */
package com.lantarex.foodgod

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    /**
     * With a null intent, Robolectric builds a default launch intent for the activity.
     */
    private fun open(i: Intent? = null) = Robolectric.buildActivity(GuideActivity::class.java, i).setup().get()
    private fun GuideActivity.title() = findViewById<TextView>(R.id.tvGuideTitle).text.toString()
    private fun GuideActivity.shown(): String {
        val box = findViewById<LinearLayout>(R.id.guideBox)
        // Joins every row's text with newlines; a row that is not a TextView would make the cast
        // throw.
        return (0 until box.childCount).joinToString("\n") { (box.getChildAt(it) as TextView).text }
    }

    @Test fun opensOnLimitsSwitchesTabsAndOpensRescueScreen() {
        val a = open()
        assertEquals("使用限制", a.title())
        assertTrue(a.shown().contains("不是健康判決") && a.shown().contains("材質的上限"))
        a.findViewById<Button>(R.id.btnTabRescue).performClick()
        assertEquals("受難自救", a.title())
        assertTrue(a.shown().contains("112") && a.shown().contains("SOS"))
        val box = a.findViewById<LinearLayout>(R.id.guideBox)
        box.getChildAt(box.childCount - 1).performClick()
        assertEquals(RescueActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<Button>(R.id.btnTabLimits).performClick()
        assertEquals("使用限制", a.title())
        // Two rows per GuideContent.limits() entry after switching back, so a tab switch replaces
        // the old rows instead of appending.
        assertEquals(GuideContent.limits().size * 2, box.childCount)
    }

    @Test fun rescueExtraOpensOnRescueTab() {
        val a = open(Intent(RuntimeEnvironment.getApplication(), GuideActivity::class.java).putExtra("rescue", true))
        assertEquals("受難自救", a.title())
        assertTrue(a.shown().contains("119"))
    }
}
