/*
 * Covers the rules behind prize checking and container advice. Prize tiers depend on how many
 * trailing digits match, and periods are two-month blocks keyed by ROC year. It also checks draw
 * dates and claim windows, InvoiceScan's parsing of text, barcodes and QR dates, and
 * Container.evaluate for a material and a set of situations. Most calls take plain strings or
 * dates; allPeriods also reads stored numbers through the application context.
 */
package com.lantarex.foodgod

import com.lantarex.foodgod.Container.Level.CARE
import com.lantarex.foodgod.Container.Level.NA
import com.lantarex.foodgod.Container.Level.NO
import com.lantarex.foodgod.Container.Level.OK
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InvoiceRulesTest {
    @Test fun matchTiers() {
        // The first prizes include 12345678 and 00045678 so that each lower tier can be traced by
        // suffix.
        val p = Invoice.Period("11511", "", "11111111", "22222222", listOf("33333333", "12345678", "00045678"),
            listOf("999", "678"), null, null, null, "")
        fun m(n: String) = Invoice.match(n, p)?.let { "${it.tier} ${it.amount} ${it.digits} ${it.base}" }
        assertEquals("特別獎 10000000 8 11111111", m("11111111"))
        assertEquals("特獎 2000000 8 22222222", m("22222222"))
        assertEquals("頭獎 200000 8 33333333", m("AB-33333333"))
        // 90045678 shares 7 trailing digits, 0045678, with 00045678, which gives 二獎 40,000.
        assertEquals("二獎 40000 7 00045678", m("90045678"))
        assertEquals("三獎 10000 6 12345678", m("99345678"))
        // 55555678 shares only 5678, four digits, with 12345678, which gives 五獎. Three digits give
        // 六獎.
        assertEquals("五獎 1000 4 12345678", m("55555678"))
        assertEquals("六獎 200 3 12345678", m("11110678"))
        assertEquals("增開六獎 200 3 999", m("11110999"))
        // Fewer than 3 matching digits, a wrong length, or non-digits all give null.
        assertNull(m("11110000")); assertNull(m("1234567")); assertNull(m("abcdefgh"))
    }

    @Test fun periods() {
        // 2026 minus 1911 is 115, and December falls in the block that starts in month 11.
        assertEquals("11511", Invoice.periodKeyOf(LocalDate.of(2026, 12, 15)))
        assertEquals("11501", Invoice.periodKeyOf(LocalDate.of(2026, 1, 31)))
        assertEquals("111年 5-6月", Invoice.periodLabelOf("11105"))
        assertEquals("abc", Invoice.periodLabelOf("abc"))
        // 11511 covers November to December, so its draw is on the 25th of the following January.
        assertEquals(LocalDate.of(2027, 1, 25), Invoice.drawDateOf("11511"))
        // A key too short to carry a month has no draw date.
        assertNull(Invoice.drawDateOf("115"))
        // A draw on the 25th opens claims on the 6th of the next month, and they close on the 5th
        // three months after that.
        assertEquals(LocalDate.of(2022, 8, 6) to LocalDate.of(2022, 11, 5), Invoice.claimRangeOf(LocalDate.of(2022, 7, 25)))
        val all = Invoice.allPeriods(RuntimeEnvironment.getApplication(), LocalDate.of(2027, 1, 10))
        // For a date in the 11601 block, the list starts one period later and steps back two
        // months at a time, newest first.
        assertEquals(listOf("11603", "11601", "11511", "11509"), all.map { it.key })
        assertEquals("尚未輸入", all[0].source)
    }

    @Test fun prizesFromText() {
        // The header 115年9-10月 becomes key 11509. The 二獎 number is not part of Prizes, since lower
        // tiers are matched by the first prizes' suffixes.
        val a = InvoiceScan.prizesFromText("115年9-10月\n特別獎 12345678 特獎 23456789\n頭獎 34567890 45678901 56789012 二獎 67890123 增開六獎 123、456")
        assertEquals(InvoiceScan.Prizes("12345678", "23456789", listOf("34567890", "45678901", "56789012"),
            listOf("123", "456"), "11509"), a)
        // Simplified and variant forms of 別 and 獎 are accepted. With no header, the key is null.
        assertEquals(InvoiceScan.Prizes("12345678", "23456789", listOf("34567890"), emptyList(), null),
            InvoiceScan.prizesFromText("特别奬 12345678 特奬 23456789 頭奬 34567890"))
        // A missing 特獎 makes the whole result null.
        assertNull(InvoiceScan.prizesFromText("特別獎 12345678 頭獎 34567890"))
        assertNull(InvoiceScan.prizesFromText(""))
    }

    @Test fun invoiceNumbersAndDates() {
        // Eight digits are taken after two letters even when more digits follow, and a dash or
        // lower case is allowed. A bare nine-digit run gives null.
        assertEquals("12345678", InvoiceScan.fromBarcode("AB123456781151104000012345"))
        assertEquals("12345678", InvoiceScan.fromBarcode("ab-12345678"))
        assertEquals("87654321", InvoiceScan.fromBarcode("x87654321y"))
        assertNull(InvoiceScan.fromBarcode("123456789"))
        assertEquals("12345678", InvoiceScan.fromText("發票號碼 AB－12345678"))
        assertEquals("12340671", InvoiceScan.fromText("號碼 1234O67I"))
        assertEquals("12345678", InvoiceScan.fromText("12345678 1234O678"))
        assertNull(InvoiceScan.fromText("沒有號碼"))
        // The seven characters after two letters and eight digits are the date. A code too short
        // to hold one gives null.
        assertEquals("1151104", InvoiceScan.dateFromQr("ab123456781151104000012345"))
        assertNull(InvoiceScan.dateFromQr("AB12345678"))
        // Months 11 and 12 map to block 11 and month 01 to block 01. Month 00 or a six-character
        // date gives null.
        assertEquals("11511", InvoiceScan.keyOfRocDate("1151104"))
        assertEquals("11511", InvoiceScan.keyOfRocDate("1151231"))
        assertEquals("11501", InvoiceScan.keyOfRocDate("1150115"))
        assertNull(InvoiceScan.keyOfRocDate("1150015"))
        assertNull(InvoiceScan.keyOfRocDate("115110"))
    }

    @Test fun containerEvaluate() {
        fun ev(m: Container.Material, s: Set<String>) = Container.evaluate(m, s).map { it.level to it.text }
        // 煮湯 adds no line for glass, and the lines follow a fixed order rather than the set's
        // order.
        assertEquals(listOf(OK to "玻璃可以微波；耐熱玻璃更安全，一般玻璃怕溫差", OK to "可以長期重複使用"),
            ev(Container.byId("glass")!!, linkedSetOf("重複使用", "煮湯", "微波")))
        assertNull(Container.byId("x"))
        val x = Container.byId("5")!!.copy(id = "x")
        // The copy under id x yields one verdict per situation, in situations order, and the first
        // two turn into NA.
        assertEquals(listOf(NA, NA, CARE, CARE, NO, CARE), Container.evaluate(x, Container.situations.toSet()).map { it.level })
        assertEquals("無法判定", ev(x, setOf("微波"))[0].second)
    }
}
