// Stands in for Google ML Kit (not the real library): runs Debian's tesseract CLI (chi_tra+eng, tsv
// output) on an image file and builds ML Kit's Text from the words it finds.
package com.google.mlkit.vision.text

import android.graphics.Rect
import java.io.File
import java.io.IOException

object TesseractCli {
    private class Word(val line: Triple<Int, Int, Int>, val box: Rect, val conf: Float, val text: String)

    /** Reads any image file tesseract reads (PNG, JPEG); throws IOException when tesseract fails. */
    fun read(image: File): Text {
        val pb = ProcessBuilder("tesseract", image.path, "stdout", "-l", "chi_tra+eng", "--oem", "1", "--psm", "6", "--dpi", "300", "tsv")
        pb.environment()["OMP_THREAD_LIMIT"] = "1"
        val p = pb.start()
        val out = p.inputStream.bufferedReader().readText()
        val err = p.errorStream.bufferedReader().readText()
        val code = p.waitFor()
        if (code != 0) throw IOException("tesseract exited with $code: $err")
        // level page block par line word left top width height conf text
        val words = out.lines().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .map {
                val (l, t, w, h) = it.subList(6, 10).map(String::toInt)
                Word(Triple(it[2].toInt(), it[3].toInt(), it[4].toInt()), Rect(l, t, l + w, t + h), it[10].toFloat(), it[11].trim())
            }
        val blocks = words.groupBy { it.line.first }.values.map { bw ->
            val lines = bw.groupBy { it.line }.values.map { lw ->
                Text.Line(join(lw.map { it.text }), union(lw.map { it.box }), lw.map { it.conf }.average().toFloat() / 100f)
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.mapNotNull { it.boundingBox }), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    /** Chinese comes back one word per character: no space next to a CJK character, one between Latin words. */
    private fun join(words: List<String>): String = words.reduce { acc, w ->
        if (acc.last().code < 0x2E80 && w.first().code < 0x2E80) "$acc $w" else acc + w
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).apply { boxes.forEach { union(it) } }
}
