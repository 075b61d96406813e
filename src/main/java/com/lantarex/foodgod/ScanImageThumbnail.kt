package com.lantarex.foodgod

import android.graphics.Bitmap

/**
 * Object lambda for InvoiceActivity.scanImage — half-scale thumbnail, falling back to the original bitmap.
 */
class ScanImageThumbnail(private val bmp: Bitmap) {
    fun invoke(): Bitmap {
        return try {
            // Integer halving turns 1001x600 into 500x300. A 1-pixel side becomes 0, which throws,
            // so bmp itself is returned.
            Bitmap.createScaledBitmap(bmp, bmp.width / 2, bmp.height / 2, true)
        } catch (_: Throwable) {
            bmp
        }
    }
}
