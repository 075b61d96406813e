package com.lantarex.foodgod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.util.Locale
import kotlin.math.max

/**
 * Lottery-invoice (發票) parsing.
 *
 * Invoice number = 2 uppercase letters + 8 digits, e.g. "AB12345678".
 * - fromBarcode: extracts the 8 digits from a scanned barcode value.
 * - fromText  : extracts the 8 digits from OCR text of the printed number.
 */
object InvoiceScan {

    data class Result(val number: String, val source: String, val raw: String)

    /** Period key from text such as 113年7-8月 → "11307" (year + odd month of the pair). */
    fun periodKeyFromText(text: String): String? {
        val m = Regex("(\\d{3})\\s*年\\s*(\\d{1,2})").find(text) ?: return null
        val year = m.groupValues[1]
        val month = m.groupValues[2].toIntOrNull() ?: return null
        val odd = if (month % 2 == 1) month else month - 1
        if (odd < 1) return null
        return year + "%02d".format(odd)   // 7月 → "07" → "11307"
    }

    private val withLetters = Regex("([A-Z]{2})[\\s\\-]?(\\d{8})")

    /** Prize numbers and period parsed from the OCR text of a prize list. */
    data class Prizes(
        val special: String,
        val grand: String,
        val first: List<String>,   // the 頭獎 numbers (up to 3)
        val extra6: List<String>,  // 增開六獎 — 3-digit numbers
        val periodKey: String?,    // ROC month-pair, e.g. 113年7-8月 → "11307"
    )

    /** Parses the prize numbers from OCR text; returns null when they cannot be found. */
    fun prizesFromText(text: String): Prizes? {
        // Full-width spaces and newlines become plain spaces, and the variant 奬 and simplified 别
        // become 獎 and 別, so the prize markers below match.
        val t = text.replace("　", " ").replace("\n", " ")
            .replace("奬", "獎").replace("特别", "特別").replace("頭奬", "頭獎")
        // Text after the marker s, up to the nearest of the given end markers.
        fun seg(src: String, s: String, ends: List<String>): String {
            val i = src.indexOf(s); if (i < 0) return ""
            var j = src.length
            // Uses the nearest end marker found after the start marker; with none, the segment
            // runs to the end of the text.
            for (e in ends) { val k = src.indexOf(e, i + s.length); if (k in 0 until j) j = k }
            return src.substring(i + s.length, j)
        }
        // The lookarounds keep 8 digits from being taken out of a longer run, e.g. a 9-digit
        // number yields nothing.
        fun eights(x: String) = Regex("(?<!\\d)(\\d{8})(?!\\d)").findAll(x).map { it.groupValues[1] }.toList()
        val special = seg(t, "特別獎", listOf("特獎", "頭獎"))
        val grand = seg(t, "特獎", listOf("頭獎", "二獎"))
        val first = seg(t, "頭獎", listOf("二獎"))
        val extra6 = seg(t, "增開六獎", listOf("領獎", "二獎", "三獎"))
            .let { Regex("(?<!\\d)(\\d{3})(?!\\d)").findAll(it).map { m -> m.groupValues[1] }.take(5).toList() }

        // Path A — at least 5 eight-digit numbers in the whole text.
        val real = eights(t)
        // Relies on print order: special, grand, then three first-prize numbers.
        if (real.size >= 5)
            return Prizes(real[0], real[1], listOf(real[2], real[3], real[4]), extra6, periodKeyFromText(t))

        // Path B — same, using only the text before 二獎.
        var beforeSecond = t
        val ei = beforeSecond.indexOf("二獎"); if (ei >= 0) beforeSecond = beforeSecond.substring(0, ei)
        val realBeforeSecond = eights(beforeSecond)
        if (realBeforeSecond.size >= 5)
            return Prizes(realBeforeSecond[0], realBeforeSecond[1],
                listOf(realBeforeSecond[2], realBeforeSecond[3], realBeforeSecond[4]), extra6, periodKeyFromText(t))

        // Path C — salvage from the labelled segments.
        val sp = eights(special).firstOrNull() ?: ""
        val gr = eights(grand).firstOrNull() ?: ""
        val fi8 = eights(first).take(3)
        // Needs both the special and grand numbers plus at least one first-prize number; otherwise
        // null.
        if (sp.length == 8 && gr.length == 8 && fi8.isNotEmpty())
            return Prizes(sp, gr, fi8, extra6, periodKeyFromText(t))
        return null
    }

    /** Strip the barcode down to just the 8 digits. "AB12345678" -> "12345678". */
    fun fromBarcode(raw: String): String? {
        val clean = raw.uppercase(Locale.ROOT)
        // Letters and digits may be separated by one space or hyphen.
        withLetters.find(clean)?.let { return it.groupValues[2] }      // letters+digits present
        Regex("^[A-Z]{2}(\\d{8})").find(clean)?.let { return it.groupValues[1] }
        Regex("(?<!\\d)(\\d{8})(?!\\d)").find(clean)?.let { return it.groupValues[1] } // fallback 8 bare digits
        return null
    }

    /** Find the invoice number in OCR text and return its 8 digits. */
    fun fromText(text: String): String? {
        // Full-width hyphens and dashes become "-" so withLetters' optional separator matches.
        val t = text.uppercase(Locale.ROOT).replace("－", "-").replace("—", "-")
        withLetters.find(t)?.let { return it.groupValues[2] }          // letters + digits, optionally separated
        // fallback: 8 bare digits, then again after correcting common OCR confusions (O->0, I/l->1;
        // t is uppercased, so l is L here)
        val fixed = t.replace("O", "0").replace("I", "1").replace("L", "1")
        // Unmodified text is tried first so real digits win over letter substitutions.
        Regex("(?<!\\d)(\\d{8})(?!\\d)").find(t)?.let { return it.groupValues[1] }
        Regex("(?<!\\d)(\\d{8})(?!\\d)").find(fixed)?.let { return it.groupValues[1] }
        return null
    }

    /** Buckets a 7-digit ROC date (yyyMMdd) to its two-month period key: the odd month of the
     *  pair, e.g. "1130815" → "11307". */
    fun keyOfRocDate(d: String): String? {
        if (d.length != 7) return null
        val y = d.substring(0, 3); val month = d.substring(3, 5).toIntOrNull() ?: return null
        // An even month folds to the preceding odd one; month 0 gives -1 and returns null.
        val bucket = if (month % 2 == 1) month else month - 1
        if (bucket < 1) return null
        return y + "%02d".format(bucket)
    }

    /** Extract the 7-digit ROC issuance date ("1131011") that follows the 10-char invoice number
     *  in a QR payload. */
    fun dateFromQr(raw: String): String? =
        Regex("[A-Z]{2}\\d{8}(\\d{7})").find(raw.uppercase(Locale.ROOT))?.groupValues?.get(1)?.takeIf { it.length == 7 }

    /** Decode an image uri to a bitmap, downsampling to ~maxSide so decode+OCR fit in memory. */
    fun decode(ctx: Context, uri: Uri, maxSide: Int = 2400): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass; the stream is consumed, so the real decode reopens the uri.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // A width of 0 or less means the bounds could not be read.
        val w = opts.outWidth; if (w <= 0) return null
        var s = 1
        // Power-of-two sample size, e.g. 5000×3000 with maxSide 2400: 5000 and 2500 both exceed
        // it, so s = 4 (1250 px).
        while (max(w, opts.outHeight) / s > maxSide) s *= 2
        val opts2 = BitmapFactory.Options().apply { inSampleSize = s }
        return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
    }
}
