/*
 * Drives the container screen by tapping labels in the material and situation bars, then reads the
 * result panel as text. The panel's first child holds the material heading. The second holds a
 * lead-in line followed by one verdict line per applicable situation. Situations stay selected
 * when the material changes, and the verdict lines come out in a fixed order rather than in tap
 * order.
 */
package com.lantarex.foodgod

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {
    /**
     * Flattens a view tree depth-first into its leaf texts. Any leaf that is not a TextView makes
     * the cast throw.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf((v as TextView).text.toString())

    @Test fun materialAndSituations() {
        val a = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // Clicks the first child of the bar whose text equals t exactly. If no label matches,
        // first throws.
        fun tap(bar: Int, t: String) = a.findViewById<LinearLayout>(bar).let { b ->
            (0 until b.childCount).map { b.getChildAt(it) as TextView }.first { it.text == t }.performClick()
        }
        val res = a.findViewById<LinearLayout>(R.id.containerResult)
        // Before any tap, the panel already shows PP as the selected material.
        assertEquals("PP（聚丙烯）", texts(res)[0])
        tap(R.id.otherBar, "玻璃")
        for (s in listOf("重複使用", "高油", "微波", "冷凍", "高油")) tap(R.id.situationBar, s)
        assertEquals("玻璃容器", texts(res.getChildAt(0))[0])
        assertEquals(listOf("你要這樣用，結論是：", "✓  玻璃可以微波；耐熱玻璃更安全，一般玻璃怕溫差",
            "△  非耐熱玻璃冷凍會裂；要冷凍請用耐熱玻璃或留空間", "✓  可以長期重複使用"), texts(res.getChildAt(1)))
        // The earlier situation choices carry over, so PS gets three ✗ lines; drop(1) skips the
        // lead-in line.
        tap(R.id.plasticBar, "6 PS")
        assertEquals("PS（聚苯乙烯）", texts(res.getChildAt(0))[0])
        assertEquals(listOf("✗  PS 不可微波：70–90°C 就變形，熱食可能釋出苯乙烯", "✗  PS 冷凍後容易脆裂",
            "✗  PS 不耐反覆清洗與加熱"), texts(res.getChildAt(1)).drop(1))
        // no fallback against the material's own heat and reuse data
        tap(R.id.situationBar, "超過 100°C"); tap(R.id.otherBar, "馬口鐵")
        // Index 3 is the over-100°C verdict and index 4 the reuse verdict, so heat sorts before
        // reuse.
        assertEquals("△  罐頭與鋁箔本身耐熱，但開罐後不要連罐加熱，鋁箔不可直接接觸火源", texts(res.getChildAt(1))[3])
        tap(R.id.otherBar, "鋁罐")
        assertEquals("✗  一次性／開罐後不建議重複使用", texts(res.getChildAt(1))[4])
    }
}
