/*
 * Sends a food-label photo to an Ollama chat endpoint running a vision model and turns the reply
 * into a product name, an ingredient list and additive name/function pairs. analyze shrinks the
 * bitmap, JPEG-encodes and Base64-encodes it, posts one non-streaming user message with the fixed
 * prompt, then passes the reply's message content to parse. parse cuts out the outermost brace
 * span and reads the three fields leniently. Any connection, HTTP or JSON failure comes back as
 * null instead of an exception.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 端侧 VLM：呼叫 local ollama 的 qwen2.5vl。
 */
object VlmClient {

    /**
     * raw keeps the model's text exactly as returned, fences included; ms runs from the start of
     * analyze, so it includes scaling and encoding as well as the request.
     */
    data class Result(
        val product: String?,
        val ingredients: List<String>,
        val additives: List<Pair<String, String>>,  // (成分名, 功能類別)
        val raw: String,
        val ms: Long
    )

    /**
     * The JSON keys shown here are the ones parse reads, so renaming a key means changing both
     * places.
     */
    private const val PROMPT = """這是食品包裝標籤。只輸出 JSON，不要解釋或 markdown：
{"product":"品名或null","ingredients":["成分1","成分2"],"additives":[{"name":"成分名","function":"功能類別"}]}
規則：
- 只寫畫面上看得到的，不要推測
- 看不懂的成分照抄
- product 只能是商品名稱，不可以是「營養標示」「不添加…」這類標籤字樣或廣告詞
- ingredients 只放成分，不要放營養標示的數字"""

    /** 呼叫 ollama /api/chat。非串流；送前縮圖到長邊 maxSide（預設 1400） */
    suspend fun analyze(
        bmp: Bitmap,
        endpoint: String = "http://127.0.0.1:11434",
        model: String = "qwen2.5vl:7b",
        maxSide: Int = 1400
    ): Result? = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        try {
            val scaled = scaleDown(bmp, maxSide)
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, baos)
            // scaleDown returns the same instance when no resize is needed, so only a copy it made
            // is recycled and the caller's bitmap stays usable.
            if (scaled != bmp) scaled.recycle()
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

            val body = JSONObject().apply {
                put("model", model)
                put("stream", false)
                put("think", false)   // 關思考模式
                put("messages", JSONArray().put(
                    JSONObject().apply {
                        put("role", "user")
                        put("content", PROMPT)
                        put("images", JSONArray().put(b64))
                    }
                ))
                put("options", JSONObject().apply {
                    put("temperature", 0.1)   // 拉低隨機性
                    put("num_predict", 700)
                })
            }.toString()

            val conn = (URL("$endpoint/api/chat").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                // The long read timeout covers slow on-device inference; the short connect timeout
                // fails fast when nothing is listening.
                readTimeout = 120000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Any non-2xx status yields null, and the error stream is closed before disconnecting.
            if (conn.responseCode !in 200..299) {
                Log.e("VLM", "http ${conn.responseCode}")
                conn.errorStream?.close()
                conn.disconnect()
                return@withContext null
            }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // A reply without message or content becomes an empty string, which parse rejects
            // because it has no brace.
            val content = JSONObject(resp).optJSONObject("message")?.optString("content") ?: ""
            val ms = System.currentTimeMillis() - t0
            parse(content, ms)
        } catch (e: Exception) {
            Log.e("VLM", "fail", e)
            null
        }
    }

    private fun parse(content: String, ms: Long): Result? {
        // 模型不一定乖乖回純 JSON，抓第一個 { 到最後一個 }
        val s = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val i = s.indexOf('{')
        val j = s.lastIndexOf('}')
        // For "Here: {...} ok", i is the first { and j the last }; no braces, or a } only before
        // the first {, returns null.
        if (i < 0 || j <= i) return null
        return try {
            val o = JSONObject(s.substring(i, j + 1))
            val ings = mutableListOf<String>()
            o.optJSONArray("ingredients")?.let { a ->
                for (k in 0 until a.length()) {
                    val t = a.optString(k)
                    if (t.isNotBlank()) ings.add(t)
                }
            }
            val adds = mutableListOf<Pair<String, String>>()
            o.optJSONArray("additives")?.let { a ->
                for (k in 0 until a.length()) {
                    // Entries that are not objects are skipped; a missing function is read as an
                    // empty string.
                    val oo = a.optJSONObject(k) ?: continue
                    val n = oo.optString("name")
                    if (n.isNotBlank()) adds.add(n to oo.optString("function"))
                }
            }
            // product 空白或字串 "null" 視為沒有品名
            val prod = o.optString("product").takeIf { it.isNotBlank() && it != "null" }
            Result(prod, ings, adds, content, ms)
        } catch (e: Exception) {
            Log.e("VLM", "parse fail", e)
            null
        }
    }

    private fun scaleDown(bmp: Bitmap, maxSide: Int): Bitmap {
        val w = bmp.width
        val h = bmp.height
        val m = maxOf(w, h)
        // With a 4000×3000 image and maxSide 1400, r is 0.35, so the result is 1400×1050 with the
        // aspect ratio kept.
        if (m <= maxSide) return bmp
        val r = maxSide.toFloat() / m
        return Bitmap.createScaledBitmap(bmp, (w * r).toInt(), (h * r).toInt(), true)
    }
}
