/*
 * Appends one diagnostic JSON object per scan as a single line in the app's private files
 * directory, and keeps a separate single crash-text file beside it. export reads every line back
 * through entries, aggregates counts and averages into a summary, and writes one indented JSON
 * document with device details. That document goes to external app storage, or to the cache
 * directory when that is unavailable. clear removes both files, and takeCrash reads the crash text
 * once and then deletes it, so a second call returns null.
 */
package com.lantarex.foodgod

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 掃描診斷紀錄：每一次圖片處理的結果（OCR 花了多久、有沒有找到整段區塊、
 * 你改了幾個、判定成功還是哪裡失敗）都寫進一份 JSONL 檔。
 */
object ScanLog {

    private const val FILE = "scan_log.jsonl"

    /**
     * Mutates the caller's object by stamping the current epoch milliseconds under "ts", then
     * appends it plus a newline; any I/O error is logged and never thrown.
     */
    fun record(ctx: Context, e: JSONObject) {
        try {
            e.put("ts", System.currentTimeMillis())
            File(ctx.filesDir, FILE).appendText(e.toString() + "\n")
        } catch (ex: Exception) {
            Log.e("ScanLog", "record fail", ex)
        }
    }

    fun entries(ctx: Context): List<JSONObject> {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return emptyList()
        // Lines that fail to parse, such as a partially written line, are dropped silently instead
        // of failing the whole read.
        return f.readLines().mapNotNull {
            try { JSONObject(it) } catch (ex: Exception) { null }
        }
    }

    fun clear(ctx: Context) {
        File(ctx.filesDir, FILE).delete()
        File(ctx.filesDir, CRASH).delete()
    }

    private const val CRASH = "crash_last.txt"

    /** 寫入崩潰紀錄（不丟例外） */
    fun writeCrash(ctx: Context, text: String) {
        try { File(ctx.filesDir, CRASH).writeText(text) } catch (_: Exception) { }
    }

    /** 取出上次崩潰紀錄並清掉 */
    fun takeCrash(ctx: Context): String? {
        val f = File(ctx.filesDir, CRASH)
        if (!f.exists()) return null
        val t = try { f.readText() } catch (_: Exception) { null }
        // The file is deleted even when reading failed, so an unreadable crash file is discarded
        // and null is returned.
        f.delete()
        return t
    }

    /** 匯出成一個 JSON 檔。 */
    fun export(ctx: Context): File {
        val entries = entries(ctx)
        val total = entries.size
        val confirmed = entries.count { it.optBoolean("confirmed") }
        val edits = entries.sumOf { it.optInt("edits") }
        val ocrMs = entries.sumOf { it.optLong("ocr_ms") }
        val withSection = entries.count { it.optBoolean("has_section") }
        // 失敗原因分布（verdict 非 ok 的才算）
        val verdicts = entries
            .map { it.optString("verdict") }
            .filter { it.isNotEmpty() && it != "ok" }
            .groupingBy { it }.eachCount()

        val summary = JSONObject().apply {
            put("scans", total)
            put("confirmed", confirmed)
            // Rates divide by the scan count, e.g. 4 confirmed of 10 scans gives 0.4; the average
            // edit count divides by confirmed scans only, so 6 edits over 3 confirmed scans gives
            // 2.0.
            put("confirm_rate", if (total == 0) 0.0 else confirmed.toDouble() / total)
            put("avg_edit_count", if (confirmed == 0) 0.0 else edits.toDouble() / confirmed)
            // Integer division truncates, e.g. 2500 ms over 3 scans gives 833.
            put("avg_ocr_ms", if (total == 0) 0L else ocrMs / total)
            put("section_found_rate", if (total == 0) 0.0 else withSection.toDouble() / total)
            put("fail_reasons", JSONObject(verdicts))
        }

        val root = JSONObject().apply {
            put("exported_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.TAIWAN).format(Date()))
            put(
                "app_ver",
                try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
                } catch (_: Exception) {
                    "?"
                }
            )
            put("android", Build.VERSION.RELEASE)
            put("device", Build.MODEL)
            put("summary", summary)
            put("scan_log", JSONArray().apply { entries.forEach { put(it) } })
        }

        // The filename is fixed, so each export overwrites the previous one.
        val out = File(ctx.getExternalFilesDir(null) ?: ctx.cacheDir, "foodgod_diagnostics.json")
        // Indented one space per nesting level.
        out.writeText(root.toString(1))
        return out
    }
}
