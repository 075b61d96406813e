// Stands in for Google ML Kit (not the real library): an image handed to the text and barcode stand-ins.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotation: Int) {
    /** The bitmap's ARGB pixels, read on the caller's thread before the bitmap can be recycled. */
    internal fun pixels(): IntArray =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
