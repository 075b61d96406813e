/*
 * Checks Taiwan e-invoice numbers against bimonthly prize draws and tracks each period's draw date
 * and claim window. Period keys are the ROC year plus the odd starting month. periodKeyOf,
 * drawDateOf and claimRangeOf turn a date or key into a label, a draw day and a claim span.
 * Winning numbers come from manual entries saved as JSON in SharedPreferences or from a bundled
 * asset that is parsed once and cached in memory. allPeriods merges both sources, manual first,
 * and fills a four-period window around today with empty placeholders; match then checks one
 * invoice against one Period and reports the single best prize.
 */
package com.lantarex.foodgod

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ===== 電子發票對獎（本機介面版）=====
// 期別採「民國年 + 雙月起始月」，例如 111年5-6月＝11105（後兩碼 05 = 5月起）。
// 獎期：每兩個月一期（1/3/5/7/9/11 月起），開獎日為起始月後第 2 個月的 25 日（例 1-2 月期於 3/25 開獎）。
// 獎金：特別獎 1,000 萬／特獎 200 萬／頭獎 20 萬／二~六獎依後位數 4 萬…200 元 + 增開六獎 200 元。
// 領獎期間：開獎次月 6 日起算 3 個月。本頁只做號碼核對＋存檔追蹤。
// 獎號可手動逐期輸入，存於 SharedPreferences，離線可用。
object Invoice {
    private const val PREFS = "invoice_numbers"
    private const val KEY_LAST = "last_period"
    /**
     * Prefixed to a period key to form its storage key, e.g. "manual_11105"; allPeriods finds
     * saved periods by this prefix.
     */
    private const val KEY_MANUAL = "manual_"

    /**
     * One draw's winning numbers plus derived dates; the dates are null only when the key cannot
     * be parsed.
     */
    data class Period(
        val key: String,           // "11105"
        val label: String,         // "111年 5-6月"
        val special: String,       // 特別獎 8 碼
        val grand: String,         // 特獎 8 碼
        val first: List<String>,   // 頭獎（8 碼）
        val extra6: List<String>,  // 增開六獎（3 碼）
        val draw: LocalDate?,      // 開獎日
        val claimStart: LocalDate?,// 領獎起
        val claimEnd: LocalDate?,  // 領獎迄
        val source: String         // 「內建公告」「手動輸入」「尚未輸入」
    ) {
        /**
         * A period counts as usable only when the special and grand prize numbers and at least one
         * first-prize number have eight characters; digits are not checked and extra6 may be
         * empty.
         */
        fun filled(): Boolean = special.length == 8 && grand.length == 8 && first.any { it.length == 8 }
    }

    /**
     * digits is how many trailing digits matched, and base is the winning number that was hit.
     */
    data class Hit(val tier: String, val amount: Int, val digits: Int, val base: String)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- 期別換算 ----
    fun periodKeyOf(d: LocalDate): String {
        /**
         * Odd months start a period and even months fold back one: 2022-06-15 gives month 5 and
         * year 111, so "11105".
         */
        val startMonth = if (d.monthValue % 2 == 1) d.monthValue else d.monthValue - 1
        return String.format("%d%02d", d.year - 1911, startMonth)
    }

    fun periodLabelOf(key: String): String {
        if (key.length < 5) return key
        // Everything before the last two characters is the ROC year, so both three-digit and
        // four-digit years parse.
        val roc = key.dropLast(2).toIntOrNull() ?: return key
        val start = key.takeLast(2).toIntOrNull() ?: return key
        return "${roc}年 ${start}-${start + 1}月"
    }

    fun drawDateOf(key: String, today: LocalDate = LocalDate.now()): LocalDate? {
        if (key.length < 5) return null
        val roc = key.dropLast(2).toIntOrNull() ?: return null
        val start = key.takeLast(2).toIntOrNull() ?: return null
        // The draw falls on the 25th two months after the start: "11105" gives 2022-05-01, then
        // 2022-07-01, then 2022-07-25; "11111" rolls into the next year, 2023-01-25.
        return LocalDate.of(roc + 1911, start, 1).plusMonths(2).withDayOfMonth(25)
    }

    fun claimRangeOf(draw: LocalDate): Pair<LocalDate, LocalDate> {
        // Claims run for three months, inclusive, from the 6th of the month after the draw: a draw
        // on 2022-07-25 gives 2022-08-06 through 2022-11-05.
        val s = draw.plusMonths(1).withDayOfMonth(6)
        return Pair(s, s.plusMonths(3).minusDays(1))
    }

    fun daysBetween(from: LocalDate, to: LocalDate): Long = ChronoUnit.DAYS.between(from, to)

    // ---- 最後一期設定 / 手動獎號 ----
    fun lastKey(ctx: Context): String? = prefs(ctx).getString(KEY_LAST, null)
    fun setLastKey(ctx: Context, key: String) { prefs(ctx).edit().putString(KEY_LAST, key).apply() }

    fun manual(ctx: Context, key: String): Period? {
        // A missing entry and any JSON error both return null; missing fields become empty
        // strings, which leave the Period unfilled.
        val raw = prefs(ctx).getString(KEY_MANUAL + key, null) ?: return null
        return try {
            val o = JSONObject(raw)
            val first = mutableListOf<String>()
            o.optJSONArray("first")?.let { a -> for (i in 0 until a.length()) first.add(a.getString(i)) }
            val x6 = mutableListOf<String>()
            o.optJSONArray("extra6")?.let { a -> for (i in 0 until a.length()) x6.add(a.getString(i)) }
            val draw = drawDateOf(key)
            val (cs, ce) = draw?.let { claimRangeOf(it) } ?: Pair<LocalDate?, LocalDate?>(null, null)
            Period(key, periodLabelOf(key), o.optString("special"), o.optString("grand"),
                first, x6, draw, cs, ce, "手動輸入")
        } catch (e: Exception) { null }
    }

    /**
     * Overwrites any earlier entry for the key; the saved_at date is written, but manual does not
     * read it back.
     */
    fun saveManual(ctx: Context, key: String, special: String, grand: String,
                   first: List<String>, extra6: List<String>) {
        val o = JSONObject()
        o.put("special", special); o.put("grand", grand)
        o.put("first", JSONArray(first)); o.put("extra6", JSONArray(extra6))
        o.put("saved_at", LocalDate.now().toString())     // 存檔日期
        prefs(ctx).edit().putString(KEY_MANUAL + key, o.toString()).apply()
    }

    fun clearManual(ctx: Context, key: String) {
        prefs(ctx).edit().remove(KEY_MANUAL + key).apply()
    }

    // ---- 內建公告（assets/invoice_prizes.json；無則空=請手動輸入）----
    private var builtinCache: Map<String, Period>? = null
    /**
     * Stays empty until the asset is first loaded, and also when the asset is missing or has no
     * fetched field.
     */
    var builtinFetched: String = ""
        private set

    private fun loadBuiltin(ctx: Context): Map<String, Period> {
        // The asset is parsed once; later calls, including calls after a failed read, reuse the
        // same map.
        builtinCache?.let { return it }
        val map = LinkedHashMap<String, Period>()
        val text = try {
            ctx.assets.open("invoice_prizes.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) { builtinCache = map; return map }
        // A missing asset caches an empty map, so the read is not retried; a parse error part-way
        // through keeps the periods read before it.
        try {
            val root = JSONObject(text)
            builtinFetched = root.optString("fetched", "")
            val arr = root.optJSONArray("periods") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val key = o.optString("key")
                // Keys shorter than five characters cannot hold both year and month, so those
                // entries are skipped.
                if (key.length < 5) continue
                val first = mutableListOf<String>()
                o.optJSONArray("first")?.let { a -> for (j in 0 until a.length()) first.add(a.getString(j)) }
                val x6 = mutableListOf<String>()
                o.optJSONArray("extra6")?.let { a -> for (j in 0 until a.length()) x6.add(a.getString(j)) }
                val draw = drawDateOf(key)
                val (cs, ce) = draw?.let { claimRangeOf(it) } ?: Pair<LocalDate?, LocalDate?>(null, null)
                map[key] = Period(key, periodLabelOf(key), o.optString("special"), o.optString("grand"),
                    first, x6, draw, cs, ce, "內建公告")
            }
        } catch (e: Exception) { }
        builtinCache = map
        return map
    }

    fun builtin(ctx: Context, key: String): Period? {
        val p = loadBuiltin(ctx)[key]
        // Incomplete built-in entries are hidden, so callers fall back to manual input or a
        // placeholder.
        return if (p != null && p.filled()) p else null
    }

    // 對獎要看的期別：本機所有手動存檔 + 由今天推算的前 2 期到下期共 4 期（手動優先，其次內建公告）。
    fun allPeriods(ctx: Context, today: LocalDate = LocalDate.now()): List<Period> {
        // Keyed by period, so a later write for the same key replaces an earlier one; the final
        // sort sets the output order.
        val out = LinkedHashMap<String, Period>()
        // 1) 手動輸入（本機已存）
        prefs(ctx).all.forEach { (k, v) ->
            if (k.startsWith(KEY_MANUAL) && v is String) {
                // Any filled manual period is kept even when it lies outside the four-period
                // window; keys such as last_period lack the prefix and are ignored.
                val pk = k.removePrefix(KEY_MANUAL)
                manual(ctx, pk)?.let { if (it.filled()) out[pk] = it }
            }
        }
        // 2) 由目前期別推一段：往前 2 期 + 當期 + 下期（手動已填優先，其次內建公告）
        val cur = periodKeyOf(today)
        // For today 2022-06-15 the window is 11101, 11103, 11105 and 11107.
        val prev = prevKey(cur); val prev2 = prevKey(prev)
        val nxt = nextKey(cur)
        for (pk in listOf(prev2, prev, cur, nxt)) {
            // Manual entries win over the built-in list; when neither source has a filled period,
            // a placeholder is added with empty numbers but computed dates.
            manual(ctx, pk)?.let { if (it.filled()) { out[pk] = it; continue } }
            builtin(ctx, pk)?.let { out[pk] = it; continue }
            if (!out.containsKey(pk)) {
                val draw = drawDateOf(pk)
                val (cs, ce) = draw?.let { claimRangeOf(it) } ?: Pair<LocalDate?, LocalDate?>(null, null)
                out[pk] = Period(pk, periodLabelOf(pk), "", "", emptyList(), emptyList(),
                    draw, cs, ce, "尚未輸入")
            }
        }
        // Newest draw first; a null draw sorts last through LocalDate.MIN.
        return out.values.sortedByDescending { it.draw ?: LocalDate.MIN }
    }

    private fun prevKey(key: String): String {
        val roc = key.dropLast(2).toIntOrNull() ?: return key
        val start = key.takeLast(2).toIntOrNull() ?: return key
        // Stepping back from January wraps to November of the previous ROC year: "11101" gives
        // "11011".
        return if (start <= 1) String.format("%d11", roc - 1) else String.format("%d%02d", roc, start - 2)
    }
    private fun nextKey(key: String): String {
        val roc = key.dropLast(2).toIntOrNull() ?: return key
        val start = key.takeLast(2).toIntOrNull() ?: return key
        // Stepping forward from November wraps to January of the next year: "11111" gives "11201".
        return if (start >= 11) String.format("%d01", roc + 1) else String.format("%d%02d", roc, start + 2)
    }

    // ---- 號碼對獎 ----
    fun isEightDigits(s: String): Boolean = s.length == 8 && s.all { it.isDigit() }

    // 取發票號碼：只留數字，取最後 8 碼（前面 2 英文不計）
    fun normalizeInvoice(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // Non-digits, such as the two leading letters, are dropped and only the last eight digits
        // are kept, so "AB-12345678" gives "12345678"; shorter results pass through unchanged and
        // match rejects them.
        return if (digits.length > 8) digits.takeLast(8) else digits
    }

    // 比對一張發票號碼；回傳中到的最高獎（特別獎 > 特獎 > 頭獎~六獎 > 增開六獎）
    fun match(number: String, p: Period): Hit? {
        val n = normalizeInvoice(number)
        if (!isEightDigits(n)) return null
        // The special and grand prizes need all eight digits and return at once, before any
        // first-prize check.
        if (p.special.length == 8 && n == p.special) return Hit("特別獎", 10_000_000, 8, p.special)
        if (p.grand.length == 8 && n == p.grand) return Hit("特獎", 2_000_000, 8, p.grand)
        // Holds the highest suffix-based prize found across all first-prize numbers.
        var best: Hit? = null
        for (b in p.first) {
            if (b.length != 8) continue
            if (n == b) return Hit("頭獎", 200_000, 8, b)
            // 後 7/6/5/4/3 位對中頭獎
            for ((k, tier, amt) in listOf(Triple(7, "二獎", 40_000), Triple(6, "三獎", 10_000),
                Triple(5, "四獎", 4_000), Triple(4, "五獎", 1_000), Triple(3, "六獎", 200))) {
                // Suffix lengths are tried longest first and the loop stops at the first match, so
                // each first-prize number yields only its best tier; for example, invoice 12345678
                // against 99345678 fails at seven digits but matches six, giving the third prize
                // of 10,000.
                if (n.takeLast(k) == b.takeLast(k)) {
                    // Comparing amounts keeps the best tier when several first-prize numbers match
                    // at different lengths.
                    if (best == null || amt > best.amount) best = Hit(tier, amt, k, b)
                    break
                }
            }
        }
        // The extra sixth prize is checked only when no first-prize suffix matched, and it needs a
        // three-digit entry equal to the invoice's last three digits.
        if (best != null) return best
        // 增開六獎（3 碼）
        for (e in p.extra6) if (e.length == 3 && n.takeLast(3) == e) return Hit("增開六獎", 200, 3, e)
        return null
    }

    /**
     * Locale.US fixes the grouping separator to a comma: 200000 gives "200,000 元".
     */
    fun money(n: Int): String = String.format(Locale.US, "%,d 元", n)
}
