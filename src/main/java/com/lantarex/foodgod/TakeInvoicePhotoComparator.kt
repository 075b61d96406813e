package com.lantarex.foodgod

import java.io.File

/**
 * Object lambda for InvoiceActivity.takeInvoicePhoto — newest File first (lastModified desc).
 */
class TakeInvoicePhotoComparator : Comparator<File> {
    /**
     * Missing files report lastModified 0 and sort last. Equal times compare as 0.
     */
    override fun compare(a: File, b: File): Int {
        // Descending by lastModified (same as compareByDescending { it.lastModified() })
        return compareValues(b.lastModified(), a.lastModified())
    }
}
