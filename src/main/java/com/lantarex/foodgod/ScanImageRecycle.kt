package com.lantarex.foodgod

import android.graphics.Bitmap

/**
 * Object lambda for InvoiceActivity.scanImage — Bitmap::recycle().
 */
class ScanImageRecycle(private val bmp: Bitmap) {
    /**
     * Recycling frees the pixels, so call this only after every reader of bmp is finished.
     */
    fun invoke() {
        bmp.recycle()
    }
}
