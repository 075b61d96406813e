/*
 * Resumes a waiting coroutine with the raw values of the detected barcodes, in input order.
 */
package com.lantarex.foodgod

import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Object lambda: map ML Kit Barcode list into rawValue strings.
 */
class ScanBarcodesCallback(
    private val cont: CancellableContinuation<List<String>>
) : (List<Barcode>) -> Unit {
    override fun invoke(list: List<Barcode>) {
        val vals = ArrayList<String>()
        for (b in list) {
            val v = b.rawValue
            // Null raw values are skipped, so the result can be shorter than the input, or empty.
            if (v != null) vals.add(v)
        }
        cont.resume(vals)
    }
}
