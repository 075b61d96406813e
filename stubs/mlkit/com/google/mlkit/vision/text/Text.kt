// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}
