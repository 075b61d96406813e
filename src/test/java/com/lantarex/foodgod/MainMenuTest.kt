/*
 * Covers the main screen's popup menu and what it leads to. This includes the crash handler
 * installed on start, navigation to each screen, exporting and clearing diagnostics, Telegram
 * reporting settings, and reading an image with a local model. The Telegram and local-model
 * services are in-process stubs, stopped in finally blocks so a failed assertion does not leave
 * them running. GraphicsMode NATIVE makes Robolectric use real graphics for this class.
 */
package com.lantarex.foodgod

import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.OllamaStub
import stubs.TelegramStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainMenuTest {
    /**
     * Puts the text straight into the ingredient field and confirms it, with no image involved.
     */
    private fun MainActivity.confirm(t: String) {
        findViewById<EditText>(R.id.ocrText).setText(t)
        findViewById<TextView>(R.id.btnConfirm).performClick()
    }

    @Test fun startInstallsCrashGuardAndShowsLastCrashOnce() {
        start()
        // start replaces the default uncaught-exception handler with CrashGuard.
        val h = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(h is CrashGuard)
        // Calling the handler directly records the crash, and the next start shows it in a dialog.
        h.uncaughtException(Thread.currentThread(), IllegalStateException("故意的閃退"))
        start()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("IllegalStateException: 故意的閃退"))
        start()
        // The third start adds no dialog, so a saved crash is shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun menuOpensEachScreen() {
        val a = start()
        listOf("添加物索引" to AdditiveIndexActivity::class.java, "使用限制" to GuideActivity::class.java,
            "受難自救" to GuideActivity::class.java, "救難訊號（閃燈／哨子）" to RescueActivity::class.java,
            "容器材質" to ContainerActivity::class.java, "發票對獎" to InvoiceActivity::class.java).forEach { (t, c) ->
            a.menu(t)
            val i = shadowOf(a).nextStartedActivity
            assertEquals(c.name, i.component!!.className)
            // Only 受難自救 sets rescue to true, though 使用限制 opens the same activity.
            assertEquals(t == "受難自救", i.getBooleanExtra("rescue", false))
        }
    }

    @Test fun diagnosticsExportAndClear() {
        val a = start()
        a.confirm("水、砂糖、蔗糖素")
        // The reject logs a second entry, which gives two scans with one confirmed.
        a.findViewById<TextView>(R.id.btnReject).performClick()
        a.menu("匯出診斷紀錄")
        TestSupport.waitFor { a.text(R.id.status).startsWith("診斷檔已匯出：") }
        // The exported file's path follows the status prefix.
        val o = JSONObject(File(a.text(R.id.status).removePrefix("診斷檔已匯出：")).readText())
        assertEquals(2, o.getJSONArray("scan_log").length())
        assertEquals(listOf(2, 1), listOf("scans", "confirmed").map { o.getJSONObject("summary").getInt(it) })
        a.menu("清除診斷紀錄")
        assertTrue(ScanLog.entries(a).isEmpty())
    }

    @Test fun telegramSettingsTestMessageAndSummary() {
        // The stub is started with token 7:ok and chat 42; the 7:bad token later makes sending
        // fail.
        TelegramStub.start("7:ok", "42")
        try {
            val a = start()
            fun dialog(token: String, button: Int) {
                a.menu("Telegram 回報設定")
                val d = ShadowDialog.getLatestDialog() as AlertDialog
                val e = views(d.window!!.decorView)
                // The EditTexts get the token and then 42, in order, and the single CheckBox is
                // ticked.
                e.filterIsInstance<EditText>().zip(listOf(token, "42")).forEach { (f, v) -> f.setText(v) }
                e.filterIsInstance<CheckBox>().single().isChecked = true
                d.getButton(button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The positive button saves the settings, and the neutral button sends a test message
            // with the fields as entered.
            dialog("7:ok", AlertDialog.BUTTON_POSITIVE)
            assertTrue(TelegramReporter.isEnabled(a) && TelegramReporter.token(a) == "7:ok")
            dialog("7:ok", AlertDialog.BUTTON_NEUTRAL)
            TestSupport.waitFor { a.text(R.id.status) == "測試訊息已送出" }
            assertEquals(listOf("✅ 食神照妖鏡測試回報已連線"), TelegramStub.messages)
            dialog("7:bad", AlertDialog.BUTTON_NEUTRAL)
            TestSupport.waitFor { a.text(R.id.status).startsWith("發送失敗") }
            dialog("7:ok", AlertDialog.BUTTON_POSITIVE)
            a.confirm("水、砂糖、蔗糖素")
            TestSupport.waitFor { TelegramStub.messages.size == 2 }
            // The single log entry is the confirmed scan, since the dialogs logged nothing, and
            // its summary is the second message.
            assertEquals(TelegramReporter.summary(ScanLog.entries(a).single()), TelegramStub.messages[1])
        } finally { TelegramStub.stop() }
    }

    @Test fun localVlmFillsResultOrSaysNoAnswer() {
        val a = start()
        a.gallery(TestSupport.png(File(a.cacheDir, "tea.png"), listOf("品名：檸檬紅茶", "成分：水、紅茶、砂糖、檸檬酸、蔗糖素")))
        OllamaStub.start()
        try {
            // The status reports 5 ingredients, the elapsed ms and the product name.
            a.menu("用本機模型讀這張")
            TestSupport.waitFor { a.text(R.id.tvPower).isNotEmpty() }
        } finally { OllamaStub.stop() }
        assertTrue(a.text(R.id.status), a.text(R.id.status).matches(Regex("本機模型讀到 5 項成分（\\d+ ms）・檸檬紅茶")))
        assertEquals("妖氣 16・小妖", a.text(R.id.tvPower))
        assertTrue(a.text(R.id.container).contains("蔗糖素【添加物・甜味劑】"))
        // Once the stub is stopped, a second read gives the no-response status.
        a.menu("用本機模型讀這張")
        TestSupport.waitFor { a.text(R.id.status).startsWith("本機模型沒有回應") }
    }
}
