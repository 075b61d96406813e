// Stands in for Google ML Kit (not the real library): recognised text, built by TesseractCli from
// tesseract's words; boxes in bitmap pixels, confidence 0..1.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}
