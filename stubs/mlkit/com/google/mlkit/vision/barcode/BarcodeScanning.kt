// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

object BarcodeScanning {
    @JvmStatic fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>> = TODO()
}
