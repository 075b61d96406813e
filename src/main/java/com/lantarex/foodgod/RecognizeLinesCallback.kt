/*
 * Resumes a waiting coroutine with the recognized text, flattened into line strings in block order
 * and then line order.
 */
package com.lantarex.foodgod

import com.google.mlkit.vision.text.Text
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Object lambda: flatten ML Kit Text into a line string list.
 */
class RecognizeLinesCallback(
    private val cont: CancellableContinuation<List<String>>
) : (Text) -> Unit {
    override fun invoke(t: Text) {
        val out = ArrayList<String>()
        for (block in t.textBlocks) {
            for (line in block.lines) out.add(line.text)
        }
        // If the blocks held no lines but raw text exists, that text is kept as the single entry.
        if (out.isEmpty() && t.text.isNotBlank()) out.add(t.text)
        cont.resume(out)
    }
}
