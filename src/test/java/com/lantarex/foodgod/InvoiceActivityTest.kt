/*
 * Drives the invoice-prize screen from end to end. It saves typed winning numbers per period and
 * checks invoice numbers against them. It also reads winning numbers and invoice numbers from
 * generated images through the gallery and camera flows. Gallery picks return a file URI. Camera
 * picks write the PNG where the activity's EXTRA_OUTPUT URI points under cacheDir/photos and then
 * deliver a result with no data. After each scan the test waits until the output no longer shows a
 * 中… progress text, because recognition finishes asynchronously. Period keys come from today's
 * date, so the tests follow the real calendar.
 */
package com.lantarex.foodgod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InvoiceActivityTest {
    /**
     * The controller is built lazily so the FileProvider reset happens before the activity first
     * asks for a URI. It is kept as a field so camera() can recreate the activity.
     */
    private val c by lazy {
        // FileProvider keeps the first test's cache dir as its root in a static map
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        Robolectric.buildActivity(InvoiceActivity::class.java).setup()
    }
    /**
     * Read from the controller on every access because recreate replaces the activity instance.
     */
    private val a get() = c.get()
    // the newest drawn period (drawn on the 25th two months after it starts) and the one before
    private val day = LocalDate.now().minusDays(24).minusMonths(2)
    /**
     * If today is the 30th, minusDays(24) lands on the 6th and minusMonths(2) moves two months
     * back, into a period whose draw has passed.
     */
    private val key = Invoice.periodKeyOf(day)
    private val key2 = Invoice.periodKeyOf(day.minusMonths(2))
    private fun tv(id: Int) = a.findViewById<TextView>(id)
    private fun type(id: Int, s: String) = tv(id).setText(s)
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Returns the whole result text; later assertions slice it by lines.
     */
    private fun check(n: String): String { type(R.id.etInvoice, n); click(R.id.btnCheck); return tv(R.id.tvResult).text.toString() }

    /**
     * Scanning is finished once the progress text ending in 中… is gone.
     */
    private fun done(out: Int) = TestSupport.waitFor { !tv(out).text.contains("中…") }
    private fun gallery(btn: Int, out: Int, lines: List<String>, qr: String? = null) {
        val f = TestSupport.png(File(a.cacheDir, "g.png"), lines, 44, qr = qr)
        // The picker result carries the PNG as a file URI; a non-null qr is drawn into the image
        // as a code.
        click(btn); shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        done(out)
    }
    private fun camera(btn: Int, out: Int, lines: List<String>, recreate: Boolean = false) {
        // Taken from nextStartedActivityForResult so its request code can be fed back to
        // onActivityResult.
        click(btn); val i = shadowOf(a).nextStartedActivityForResult
        val uri = i.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo file goes exactly where the activity will look: the last segment of the
        // EXTRA_OUTPUT URI inside cacheDir/photos.
        TestSupport.png(File(a.cacheDir, "photos/${uri.lastPathSegment}"), lines, 44)
        // The later read still succeeds after recreation, so the pending photo location survives
        // it.
        if (recreate) c.recreate() // e.g. rotated while the camera app is open
        // No data Intent is delivered, so the activity must read the file it asked the camera to
        // write.
        shadowOf(a).callOnActivityResult(i.requestCode, Activity.RESULT_OK, null)
        done(out)
    }

    @Test fun typedNumbersSavedCheckedAndCleared() {
        val label = Invoice.periodLabelOf(key)
        assertTrue(tv(R.id.tvPrizeInfo).text.startsWith("$label・還沒有號碼"))
        listOf(R.id.etSpecial to "12345678", R.id.etGrand to "23456789", R.id.etFirst1 to "34567890",
            R.id.etFirst2 to "45678901", R.id.etFirst3 to "5678901", R.id.etExtra to "111、222").forEach { type(it.first, it.second) }
        click(R.id.btnSaveNumbers)
        // One 7-digit first prize blocks the save, and nothing is stored for the period.
        assertEquals("頭獎 3 必須是 8 個數字（現在是「5678901」）", tv(R.id.tvPrizeScan).text.toString())
        assertNull(Invoice.manual(a, key))
        type(R.id.etFirst3, "56789012"); click(R.id.btnSaveNumbers)
        assertEquals("$label 的號碼已存到這支手機。", tv(R.id.tvPrizeScan).text.toString())
        assertEquals("$label・你拍進來或自己打的號碼", tv(R.id.tvPrizeInfo).text.toString())

        for ((n, hit) in listOf("12345678" to "特別獎 10,000,000 元（對中末 8", "23456789" to "特獎 2,000,000 元",
            "34567890" to "頭獎 200,000 元", "99678901" to "三獎 10,000 元（對中末 6", "00000222" to "增開六獎 200 元"))
            assertTrue(check(n).contains("這一張：$label $hit"))
        // 12,210,200 is 10,000,000 + 2,000,000 + 200,000 + 10,000 + 200 from five wins, and the
        // losing number makes six checked.
        assertEquals("已對 6 張・中獎合計 12,210,200 元\n這一張沒中（對過 1 期）", check("00000000").lines().take(2).joinToString("\n"))
        assertEquals("請輸入 8 個數字（AB-12345678 只打 12345678）", check("1234567"))
        // The rejected 7-digit entry adds no row, so resultBox still holds one row per valid
        // check.
        assertEquals(6, a.findViewById<LinearLayout>(R.id.resultBox).childCount)

        click(R.id.btnClearPeriod)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Invoice.manual(a, key))
        assertEquals("$label 的號碼已清除。", tv(R.id.tvPrizeScan).text.toString())
        assertEquals("", tv(R.id.etSpecial).text.toString())
    }

    @Test fun prizeNumbersFromPhotos() {
        val label2 = Invoice.periodLabelOf(key2)
        // The header names the earlier period, so the numbers are stored under key2 even though
        // key is the newest drawn period.
        gallery(R.id.btnPrizeGallery, R.id.tvPrizeScan, listOf("$label2 統一發票中獎號碼", "特別獎 87654321", "特獎 76543210",
            "頭獎 65432109", "54321098", "43210987", "增開六獎 333"))
        assertEquals("讀到 $label2：特別獎 87654321、特獎 76543210、頭獎 65432109、54321098、43210987、增開六獎 333・已帶入",
            tv(R.id.tvPrizeScan).text.toString())
        assertEquals(listOf("65432109", "54321098", "43210987"), Invoice.manual(a, key2)!!.first)
        // With no period header, the numbers go to key, the newest drawn period, and fill the
        // input fields. Three first prizes on one line are all read.
        camera(R.id.btnScanPrize, R.id.tvPrizeScan, listOf("特別獎 13572468", "特獎 24681357", "頭獎 35791246 46802357 57913468"))
        assertEquals("讀到 ${Invoice.periodLabelOf(key)}：特別獎 13572468、特獎 24681357、頭獎 35791246、46802357、57913468・已帶入",
            tv(R.id.tvPrizeScan).text.toString())
        assertEquals("13572468", tv(R.id.etSpecial).text.toString())
        assertEquals("24681357", Invoice.manual(a, key)!!.grand)
    }

    @Test fun invoiceNumberFromPhotos() {
        val app = RuntimeEnvironment.getApplication()
        // Numbers are stored for both periods so the date inside the QR decides which period is
        // checked.
        Invoice.saveManual(app, key2, "87654321", "76543210", listOf("65432109"), emptyList())
        Invoice.saveManual(app, key, "13572468", "24681357", listOf("35791246"), emptyList())
        val d = day.minusMonths(2)
        // After two letters and the 8-digit invoice number comes the ROC date: year minus 1911 as
        // three digits, then two-digit month and day.
        val qr = "AB87654321%03d%02d%02d".format(d.year - 1911, d.monthValue, d.dayOfMonth) + "482100000064000000640000000012345675"
        assertEquals(View.GONE, a.findViewById<View>(R.id.ivInvoice).visibility)
        gallery(R.id.btnScanGallery, R.id.tvScanInfo, emptyList(), qr)
        // Only the first 40 characters of the raw code are echoed.
        assertTrue(tv(R.id.tvScanInfo).text.startsWith("讀到 87654321（來源：QR／條碼）・已自動對獎\n原始內容：${qr.take(40)}"))
        assertTrue(tv(R.id.tvResult).text.contains("這一張：${Invoice.periodLabelOf(key2)} 特別獎 10,000,000 元"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivInvoice).visibility)
        // dated in the current period, not drawn yet: no prize from the period before
        val n = LocalDate.now()
        // replaceRange(10, 17) swaps the 7-digit date that follows the two letters and eight
        // digits.
        gallery(R.id.btnScanGallery, R.id.tvScanInfo, emptyList(), qr.replaceRange(10, 17, "%03d%02d%02d".format(n.year - 1911, n.monthValue, n.dayOfMonth)))
        assertEquals("還沒有可以對的號碼。先按上面「拍中獎號碼」。", tv(R.id.tvResult).text.toString())
        // Without a code, the number is read from the photo text, and the AB- prefix is dropped.
        camera(R.id.btnScanCamera, R.id.tvScanInfo, listOf("電子發票證明聯", "發票號碼 AB-35791246"))
        assertTrue(tv(R.id.tvScanInfo).text.startsWith("讀到 35791246（來源：照片辨識）"))
        // Only the first QR (10,000,000) and this scan (200,000) count as checked. The scan dated
        // in an undrawn period was not counted.
        assertTrue(tv(R.id.tvResult).text.startsWith("已對 2 張・中獎合計 10,200,000 元\n這一張：${Invoice.periodLabelOf(key)} 頭獎 200,000 元"))
        camera(R.id.btnScanCamera, R.id.tvScanInfo, listOf("發票號碼 AB-35791246"), recreate = true)
        assertTrue(tv(R.id.tvScanInfo).text.startsWith("讀到 35791246（來源：照片辨識）"))
    }
}
