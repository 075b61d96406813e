/*
 * Reports to Telegram that an image was rejected, naming the image, the reason and the activity's
 * current verdict.
 */
package com.lantarex.foodgod

class NotIngredientAction(private val nutrition: Boolean, private val activity: MainActivity, private val img: String) {
    suspend operator fun invoke() {
        // The nutrition flag chooses which of the two reason texts goes into the message.
        val reason = if (nutrition) "不是成分表（營養標示）" else "讀不出成分"
        TelegramReporter.send(activity, "🔍 $img｜$reason｜${activity.curVerdict}")
    }
}
