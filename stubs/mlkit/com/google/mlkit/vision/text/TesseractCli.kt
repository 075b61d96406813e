// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.text

import java.io.File

object TesseractCli {
    fun read(image: File): Text = TODO()
}
