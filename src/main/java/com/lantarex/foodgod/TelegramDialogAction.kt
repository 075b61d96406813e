/*
 * Sends a fixed test message to Telegram, then shows on the status view whether sending succeeded.
 */
package com.lantarex.foodgod

class TelegramDialogAction(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val ok = TelegramReporter.send(activity, "✅ 食神照妖鏡測試回報已連線")
        activity.status.text = if (ok) "測試訊息已送出" else "發送失敗：檢查 token 與 chat id"
    }
}
