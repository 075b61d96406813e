/*
 * Checks ScanLog under Robolectric: recorded scan JSON comes back from export with the raw log and
 * a summary, and crash text can be taken only once.
 */
package com.lantarex.foodgod

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanLogTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun exportSummarizesScans() {
        // One confirmed scan with 6 edits and two no_section failures; OCR times of 1000, 1000 and
        // 500 ms; a section found in two scans.
        listOf(
            """{"confirmed":true,"edits":6,"ocr_ms":1000,"has_section":true,"verdict":"ok"}""",
            """{"confirmed":false,"edits":0,"ocr_ms":1000,"has_section":false,"verdict":"no_section"}""",
            """{"confirmed":false,"edits":0,"ocr_ms":500,"has_section":true,"verdict":"no_section"}"""
        ).forEach { ScanLog.record(ctx, JSONObject(it)) }
        val o = JSONObject(ScanLog.export(ctx).readText())
        val s = o.getJSONObject("summary")
        assertEquals("1.4", o.getString("app_ver"))
        assertEquals(3, o.getJSONArray("scan_log").length())
        assertEquals(3, s.getInt("scans"))
        assertEquals(1, s.getInt("confirmed"))
        assertEquals(1 / 3.0, s.getDouble("confirm_rate"), 1e-9)
        // The average is 6.0, not 2, so the two unconfirmed zero-edit scans don't enter it.
        assertEquals(6.0, s.getDouble("avg_edit_count"), 1e-9)
        // (1000 + 1000 + 500) / 3 = 833.3, which is read back as a whole 833.
        assertEquals(833, s.getLong("avg_ocr_ms"))
        assertEquals(2 / 3.0, s.getDouble("section_found_rate"), 1e-9)
        assertEquals("""{"no_section":2}""", s.getJSONObject("fail_reasons").toString())
    }

    @Test fun crashTextIsTakenOnce() {
        ScanLog.writeCrash(ctx, "boom")
        assertEquals("boom", ScanLog.takeCrash(ctx))
        // The first take consumes the text, so a second take returns null.
        assertNull(ScanLog.takeCrash(ctx))
    }
}
