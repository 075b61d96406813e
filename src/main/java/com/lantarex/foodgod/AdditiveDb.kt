/*
 * Loads three bundled JSON assets once into in-memory tables: additive entries, an
 * alias-to-standard-name map, and per-category plain-language text and questions. ensureLoaded
 * must run before anything reads these tables; until then they are empty, and plainCategory and
 * question return "". Scope and restriction text is normalized by tidy while parsing. categoryList
 * derives the distinct category codes from the loaded entries.
 */
package com.lantarex.foodgod

import android.content.Context
import org.json.JSONObject

/**
 * 离线添加剂数据库：读取 assets/additives.json、aliases.json、categories.json。
 */
object AdditiveDb {
    data class Entry(
        val id: String,
        val name: String,
        val nameEn: String,
        val category: String,
        val categoryCode: String,
        val useScope: String,
        val restriction: String,
        val seen: Int,
    )

    /**
     * Set only after all three files parse, so if an exception is thrown midway the next call
     * parses everything again from the start.
     */
    private var loaded = false
    var entries: List<Entry> = emptyList()
        private set

    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        val list = ArrayList<Entry>()
        ctx.assets.open("additives.json").bufferedReader(Charsets.UTF_8).use {
            val arr = JSONObject(it.readText()).getJSONArray("items")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // optString and optInt yield "" or 0 for absent keys, so an incomplete item is
                // still added instead of throwing.
                list.add(
                    Entry(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        nameEn = o.optString("name_en"),
                        category = o.optString("category"),
                        categoryCode = o.optString("category_code"),
                        // use_scope/restriction 文本自带换行/缩进，需整理
                        useScope = tidy(o.optString("use_scope")),
                        restriction = tidy(o.optString("restriction")),
                        seen = o.optInt("seen"),
                    )
                )
            }
        }
        entries = list
        // 别名 -> 标准名称
        val map = HashMap<String, String>()
        ctx.assets.open("aliases.json").bufferedReader(Charsets.UTF_8).use {
            val ja = JSONObject(it.readText()).getJSONObject("aliases")
            val keys = ja.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = ja.getString(k)
            }
        }
        aliases = map
        // 类别白话说明 + 提问
        val pm = HashMap<String, String>(); val qm = HashMap<String, String>()
        ctx.assets.open("categories.json").bufferedReader(Charsets.UTF_8).use {
            val arr = JSONObject(it.readText()).getJSONArray("categories")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // If a category name repeats, the later item overwrites both its plain text and
                // its question.
                val n = o.optString("name"); pm[n] = o.optString("plain"); qm[n] = o.optString("question")
            }
        }
        categories = pm; questions = qm
        loaded = true
    }

    var aliases: Map<String, String> = emptyMap()
        private set
    var categories: Map<String, String> = emptyMap()
        private set
    var questions: Map<String, String> = emptyMap()
        private set

    fun plainCategory(cat: String): String = categories[cat] ?: ""
    fun question(cat: String): String = questions[cat] ?: ""

    // “使用范围/备注”文本自带换行+行首缩进。
    // 整理：统一换行符，行内去首尾空格，删中文字之间的空格（保留数值等处的空格），
    // 把连续多个空格压缩为一个。
    private fun tidy(s: String): String {
        if (s.isBlank()) return ""
        var t = s.replace("\r\n", "\n").replace("\r", "\n")
            .lines().joinToString("\n") { it.trim() }
        // 中文字符之间的空格删除（含全角空格 U+3000）
        t = t.replace(Regex("(?<=[\\u4e00-\\u9fff])[ \\u3000]+(?=[\\u4e00-\\u9fff])"), "")
        // Inside-line runs such as "a␠␠b" become "a b"; spaces between Chinese characters were
        // already removed by the previous step.
        t = t.replace(Regex("[ \\u3000]{2,}"), " ")
        return t.trim()
    }

    fun categoryList(): List<Pair<String, String>> {
        val seen = HashMap<String, String>()
        // When several entries share a code, the last one's category name is kept.
        for (e in entries) if (e.categoryCode.isNotEmpty()) seen[e.categoryCode] = e.category
        // Codes that are not integers sort as 99, so codes "2", "10" and "x" come out in that
        // order.
        return seen.entries.sortedBy { it.key.toIntOrNull() ?: 99 }.map { it.key to it.value }
    }
}
