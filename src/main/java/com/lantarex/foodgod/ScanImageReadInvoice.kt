/*
 * Binds a bitmap to the activity so that reading the invoice can run later from a coroutine.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap

/**
 * Object lambda for InvoiceActivity.scanImage — activity.readInvoice(bmp).
 */
class ScanImageReadInvoice(
    private val activity: InvoiceActivity,
    private val bmp: Bitmap
) {
    suspend fun invoke(): InvoiceActivity.ScanHit? {
        return activity.readInvoice(bmp)
    }
}
