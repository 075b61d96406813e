// Stands in for Google ML Kit (not the real library): text recognition done by Debian's tesseract
// (TesseractCli) on a background thread; the Task's listeners run on the main thread.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object TextRecognition {
    @JvmStatic fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> {
        val w = image.bitmap.width
        val h = image.bitmap.height
        val pixels = image.pixels()
        val source = TaskCompletionSource<Text>()
        thread(isDaemon = true) {
            val file = File.createTempFile("ocr", ".png")
            try {
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                img.setRGB(0, 0, w, h, pixels, 0, w)
                ImageIO.write(img, "png", file)
                source.setResult(TesseractCli.read(file))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                file.delete()
            }
        }
        return source.task
    }

    /** Each call's work lives on its own thread, so nothing is held to release here. */
    fun close() {}
}
