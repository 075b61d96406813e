/*
 * Cuts a rectangle out of a bitmap and runs the activity's OCR on that cut-out region.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

class ReadCroppedRes(private val bmp: Bitmap, private val rect: Rect, private val activity: MainActivity) {
    suspend operator fun invoke(): MainActivity.OcrResult? {
        // createBitmap throws when the rectangle reaches past the bitmap's edges or has zero width
        // or height. Such failures are logged and give null instead of an OcrResult.
        val cropped = try {
            Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height())
        } catch (e: Exception) {
            Log.e(activity.tag, "crop fail", e)
            return null
        }
        return activity.runOcrOnBitmap(cropped, true)
    }
}
