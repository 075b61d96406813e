// Stands in for Google ML Kit (not the real library): barcode scanning done by ZXing on a background
// thread; the Task's listeners run on the main thread.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.concurrent.thread

object BarcodeScanning {
    @JvmStatic fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>> {
        val w = image.bitmap.width
        val h = image.bitmap.height
        val pixels = image.pixels()
        val source = TaskCompletionSource<List<Barcode>>()
        thread(isDaemon = true) {
            try {
                val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))
                val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")
                val found = try {
                    GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bits, hints).map { Barcode(it.text) }
                } catch (e: NotFoundException) {
                    emptyList()
                }
                source.setResult(found)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** Each call's work lives on its own thread, so nothing is held to release here. */
    fun close() {}
}
