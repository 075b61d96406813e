package com.lantarex.foodgod

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

object TestSupport {
    /** Runs the main looper until cond holds: the app's work runs on other threads, then posts back. */
    fun waitFor(seconds: Int = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(50)
        }
    }

    /**
     * A photo drawn with AWT: dark text in a CJK font on a matt, not white, background (white
     * paper reads as glare to Health), with an optional QR code above the text.
     */
    fun png(
        file: File, lines: List<String>, fontPx: Int = 40, width: Int = 1200,
        height: Int = 0, qr: String? = null
    ): File {
        val qrSide = if (qr != null) 360 else 0
        val h = if (height > 0) height else qrSide + 60 + lines.size * fontPx * 3 / 2
        val img = BufferedImage(width, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(214, 208, 196); g.fillRect(0, 0, width, h)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        if (qr != null) {
            val m = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, qrSide, qrSide)
            for (y in 0 until qrSide) for (x in 0 until qrSide)
                img.setRGB(30 + x, 20 + y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
        }
        g.color = Color(25, 25, 25); g.font = Font("Noto Sans CJK TC", Font.PLAIN, fontPx)
        lines.forEachIndexed { i, s -> g.drawString(s, 30, qrSide + 30 + fontPx + i * fontPx * 3 / 2) }
        g.dispose()
        file.parentFile?.mkdirs()
        ImageIO.write(img, "png", file)
        return file
    }
}
