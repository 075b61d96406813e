/*
 * Captures an activity and image Uri so that the scan's decode step runs later, when invoke is
 * called.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap
import android.net.Uri

/**
 * Object lambda for InvoiceActivity.scanImage — InvoiceScan.decode(activity, uri).
 */
class ScanImageDecode(private val activity: InvoiceActivity, private val uri: Uri) {
    fun invoke(): Bitmap? {
        return InvoiceScan.decode(activity, uri)
    }
}
