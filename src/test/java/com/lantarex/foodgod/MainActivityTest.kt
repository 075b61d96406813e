/*
 * Exercises the main scanning screen. A label image comes from the gallery or camera, is read by
 * OCR, and can be cropped with the overlay; then the ingredient text, score and per-ingredient
 * notes are shown. Confirming or rejecting writes one ScanLog entry. The top-level helpers are
 * shared with MainMenuTest and find controls by their visible text rather than by id.
 */
package com.lantarex.foodgod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
/**
 * Returns the view first, then all of its descendants depth-first.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
/**
 * Searches the whole window, so if two TextViews share the text, the first in traversal order is
 * clicked.
 */
fun MainActivity.click(t: String) = views(window.decorView).first { it is TextView && it.text.toString() == t }.performClick()
/**
 * Joins every TextView under the id, which includes EditTexts and Buttons.
 */
fun MainActivity.text(id: Int) = views(findViewById(id)).filterIsInstance<TextView>().joinToString("\n") { it.text }
fun MainActivity.menu(t: String) {
    findViewById<View>(R.id.btnMenu).performClick()
    val p = ShadowPopupMenu.getLatestPopupMenu()
    // The popup is never tapped. Its listener is called directly with the item whose title
    // matches.
    shadowOf(p).onMenuItemClickListener.onMenuItemClick((0 until p.menu.size()).map { p.menu.getItem(it) }.first { it.title == t })
}
fun MainActivity.gallery(f: File) {
    click("相簿")
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    // The crop overlay becoming visible marks that the picked image has loaded.
    TestSupport.waitFor { findViewById<View>(R.id.crop).visibility == View.VISIBLE }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.camera(lines: List<String>, fontPx: Int = 40, height: Int = 0): String {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        click("拍照")
        val i = shadowOf(this).nextStartedActivityForResult.intent
        val name = (i.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT))!!.lastPathSegment!!
        TestSupport.png(File(File(cacheDir, "photos"), name), lines, fontPx, 1200, height)
        // Blanked so the wait below cannot be satisfied by a status left from an earlier scan.
        findViewById<TextView>(R.id.status).text = ""
        shadowOf(this).receiveResult(i, Activity.RESULT_OK, null)
        TestSupport.waitFor { text(R.id.status).startsWith("讀到") || text(R.id.status).startsWith("沒找到") }
        return name
    }

    @Test fun scanFromGalleryThroughFrame() {
        val a = start()
        a.gallery(TestSupport.png(File(a.cacheDir, "label.png"), listOf("品名：草莓風味飲料", "營養標示", "每一份量 250 毫升",
            "熱量 120 大卡", "蛋白質 0 公克", "鈉 50 毫克", "成分：水、砂糖、果糖、濃縮果汁、", "蔗糖素、焦糖色素、檸檬酸、", "己二烯酸鉀、食鹽"), 40, 1200, 1400))
        val c = a.findViewById<CropOverlayView>(R.id.crop)
        // s is the factor that fits the 1200×1400 image inside the overlay.
        val s = min(c.width / 1200f, c.height / 1400f)
        val y0 = c.height * 0.49f
        // The drag distance is the view position of image row 385, (c.height − 1400·s)/2 + 385·s,
        // minus 0.34·c.height.
        val y1 = y0 + (c.height - 1400 * s) / 2 + 385 * s - c.height * 0.34f
        listOf(MotionEvent.ACTION_DOWN to y0, MotionEvent.ACTION_MOVE to y1, MotionEvent.ACTION_UP to y1)
            .forEach { (act, y) -> c.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 100f, y, 0)) }
        a.click("讀框內")
        TestSupport.waitFor { a.text(R.id.tvPower).isNotEmpty() }
        // After the crop, only the ingredient lines are read, joined across their wraps.
        assertEquals("水、砂糖、果糖、濃縮果汁、蔗糖素、焦糖色素、檸檬酸、己二烯酸鉀、食鹽", a.text(R.id.ocrText))
        assertEquals("妖氣 44・妖", a.text(R.id.tvPower))
        val shown = a.text(R.id.container)
        listOf("複雜度 10　添加物密度 24　矛盾 10", "・甜味劑／著色劑／香料並存，典型的風味補償組合", "濃縮果汁\n",
            "蔗糖素【添加物・甜味劑】\n" + AdditiveDb.plainCategory("甜味劑") + "\n可以問：" + AdditiveDb.question("甜味劑"),
            "己二烯酸鉀【添加物・防腐劑】", "焦糖色素【添加物・著色劑】", "檸檬酸【添加物・調味劑】")
            .forEach { assertTrue(it, it in shown) }
    }

    @Test fun cameraThenConfirmAfterEdit() {
        val a = start()
        val name = a.camera(listOf("品名：蘇打餅乾", "成分：小麥粉、植物油、砂糖、", "食鹽、檸檬酸、味精"))
        assertEquals("小麥粉、植物油、砂糖、食鹽、檸檬酸、味精", a.text(R.id.ocrText))
        assertTrue(a.text(R.id.container).contains("檸檬酸【添加物・調味劑】"))
        // Appending 、香料 counts as 3 edited characters, and confirming re-scores with the extra
        // item.
        a.findViewById<EditText>(R.id.ocrText).append("、香料")
        a.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("已存下這次結果（改了 3 字）。", a.text(R.id.status))
        assertTrue(a.text(R.id.container).contains("香料【添加物・香料】"))
        val e = ScanLog.entries(a).single()
        assertEquals(name, e.getString("image"))
        // 7 items after the edit; 檸檬酸, 味精 and 香料 are the 3 additives.
        assertEquals(listOf(7, 3, 3, true, true, "ok"), listOf("n_ing", "n_add", "edits", "confirmed", "has_section", "verdict").map { e.get(it) })
        // The logged score equals a fresh computation from the edited text.
        assertEquals(Score.compute(IngredientParser.parse(a.text(R.id.ocrText)), a.text(R.id.ocrText)).total, e.getInt("score"))
        assertTrue(e.getDouble("height_ratio") > 0.05 && e.getDouble("avg_conf") > 0.5 && e.getLong("ocr_ms") > 0)
    }

    @Test fun healthAdviceAndReject() {
        val a = start()
        val banner = a.findViewById<TextView>(R.id.banner)
        a.camera(listOf("營養標示", "每一份量 30 公克", "本包裝含 5 份", "熱量 150 大卡", "蛋白質 2 公克", "脂肪 8 公克", "鈉 120 毫克"))
        // A nutrition-only photo sets the wrong_side verdict. Rejecting it logs confirmed false
        // and has_section false.
        assertTrue(banner.text.startsWith("這面只有營養標示，沒有成分表"))
        assertEquals("wrong_side", a.curVerdict)
        a.findViewById<View>(R.id.btnReject).performClick()
        val e = ScanLog.entries(a).single()
        assertEquals(listOf(false, "wrong_side", false), listOf("confirmed", "verdict", "has_section").map { e.get(it) })
        // A 19 px font on a 2000 px tall image triggers the small-text warning, yet a score is
        // still shown.
        a.camera(listOf("品名：海苔米果", "成分：米、海苔、醬油、砂糖"), 19, 2000)
        assertTrue(banner.text.startsWith("字太小了，這樣讀不準"))
        assertEquals(View.VISIBLE, banner.visibility)
        assertFalse(a.text(R.id.tvPower).isEmpty())
    }
}
