// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    @JvmStatic fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = TODO()
}
