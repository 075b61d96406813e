package com.lantarex.foodgod

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Object lambda: resume barcode continuation with empty list on failure.
 */
class ScanBarcodesFailure(
    private val cont: CancellableContinuation<List<String>>
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        // The caller cannot tell a failed scan from a scan that found no barcodes.
        cont.resume(emptyList())
    }
}
