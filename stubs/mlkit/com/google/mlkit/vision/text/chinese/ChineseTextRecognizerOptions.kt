// Stand-in for Google ML Kit (skeleton).
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder { fun build() = ChineseTextRecognizerOptions() }
}
