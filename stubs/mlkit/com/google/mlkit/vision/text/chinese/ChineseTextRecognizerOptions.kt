// Stands in for Google ML Kit (not the real library): options accepted and ignored; tesseract's
// chi_tra+eng does the reading (TesseractCli).
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder { fun build() = ChineseTextRecognizerOptions() }
}
