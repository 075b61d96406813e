package com.lantarex.foodgod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InvoiceActivityTest {
    private val a = Robolectric.buildActivity(InvoiceActivity::class.java).setup().get()
    // the newest drawn period (drawn on the 25th two months after it starts) and the one before
    private val day = LocalDate.now().minusDays(24).minusMonths(2)
    private val key = Invoice.periodKeyOf(day)
    private val key2 = Invoice.periodKeyOf(day.minusMonths(2))
    private fun tv(id: Int) = a.findViewById<TextView>(id)
    private fun type(id: Int, s: String) = tv(id).setText(s)
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    private fun check(n: String): String { type(R.id.etInvoice, n); click(R.id.btnCheck); return tv(R.id.tvResult).text.toString() }

    @Test fun typedNumbersSavedCheckedAndCleared() {
        val label = Invoice.periodLabelOf(key)
        assertTrue(tv(R.id.tvPrizeInfo).text.startsWith("$label・還沒有號碼"))
        listOf(R.id.etSpecial to "12345678", R.id.etGrand to "23456789", R.id.etFirst1 to "34567890",
            R.id.etFirst2 to "45678901", R.id.etFirst3 to "5678901", R.id.etExtra to "111、222").forEach { type(it.first, it.second) }
        click(R.id.btnSaveNumbers)
        assertEquals("頭獎 3 必須是 8 個數字（現在是「5678901」）", tv(R.id.tvPrizeScan).text.toString())
        assertNull(Invoice.manual(a, key))
        type(R.id.etFirst3, "56789012"); click(R.id.btnSaveNumbers)
        assertEquals("$label 的號碼已存到這支手機。", tv(R.id.tvPrizeScan).text.toString())
        assertEquals("$label・你拍進來或自己打的號碼", tv(R.id.tvPrizeInfo).text.toString())

        for ((n, hit) in listOf("12345678" to "特別獎 10,000,000 元（對中末 8", "23456789" to "特獎 2,000,000 元",
            "34567890" to "頭獎 200,000 元", "99678901" to "三獎 10,000 元（對中末 6", "00000222" to "增開六獎 200 元"))
            assertTrue(check(n).contains("這一張：$label $hit"))
        assertEquals("已對 6 張・中獎合計 12,210,200 元\n這一張沒中（對過 1 期）", check("00000000").lines().take(2).joinToString("\n"))
        assertEquals("請輸入 8 個數字（AB-12345678 只打 12345678）", check("1234567"))
        assertEquals(6, a.findViewById<android.widget.LinearLayout>(R.id.resultBox).childCount)

        click(R.id.btnClearPeriod)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(Invoice.manual(a, key))
        assertEquals("$label 的號碼已清除。", tv(R.id.tvPrizeScan).text.toString())
        assertEquals("", tv(R.id.etSpecial).text.toString())
    }
}
