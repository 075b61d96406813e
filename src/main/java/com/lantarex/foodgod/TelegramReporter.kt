/*
 * Stores a bot token, chat id and on/off flag in private shared preferences, builds a one-line
 * Chinese summary from a per-image metrics JSON object, and posts text to the Telegram Bot API
 * sendMessage endpoint. send reads the stored settings on every call and returns false unless
 * isEnabled passes, so save must have stored a token, chat id and true flag first.
 */
package com.lantarex.foodgod

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Telegram 回報通道:送單張摘要文字。
 * token 與 chat_id 由使用者自行填寫。
 */
object TelegramReporter {
    private const val PREF = "foodgod_tg"
    private const val K_TOKEN = "token"
    private const val K_CHAT = "chat"
    private const val K_ON = "enabled"

    /**
     * Reporting counts as enabled only when the flag is true and both token and chat id are
     * non-blank, so a true flag with an empty chat id still means disabled.
     */
    fun isEnabled(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return p.getBoolean(K_ON, false) && token(ctx).isNotBlank() && chatId(ctx).isNotBlank()
    }
    /**
     * The elvis turns a stored null into an empty string, so callers never see null.
     */
    fun token(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_TOKEN, "") ?: ""
    fun chatId(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_CHAT, "") ?: ""

    /**
     * Values are trimmed before storage; apply writes in the background without blocking.
     */
    fun save(ctx: Context, token: String, chatId: String, enabled: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(K_TOKEN, token.trim())
            .putString(K_CHAT, chatId.trim())
            .putBoolean(K_ON, enabled).apply()
    }

    /** 單張 metrics 摘要(中文) */
    fun summary(e: org.json.JSONObject): String {
        val fn = e.optString("image"); val n_ing = e.optInt("n_ing")
        val n_add = e.optInt("n_add"); val score = e.optInt("score")
        val edits = e.optInt("edits"); val verdict = e.optString("verdict")
        val hr = e.optDouble("height_ratio", 0.0); val conf = e.optDouble("avg_conf", -1.0)
        val s = StringBuilder("🔍 ").append(fn)
            .append("｜成分 ").append(n_ing).append("　添加物 ").append(n_add)
            .append("｜妖氣 ").append(score).append("｜改 ").append(edits).append(" 字｜").append(verdict)
            .append("｜字高 ").append("%.3f".format(hr))
        if (conf >= 0) s.append("｜信心 ").append("%.2f".format(conf))
        return s.toString()
    }

    /**
     * Runs on the IO dispatcher and returns true only for a 2xx response; any exception is logged
     * and gives false.
     */
    suspend fun send(ctx: Context, text: String): Boolean = withContext(Dispatchers.IO) {
        if (!isEnabled(ctx)) return@withContext false
        try {
            val url = "https://api.telegram.org/bot${token(ctx)}/sendMessage"
            val body = org.json.JSONObject().apply {
                // disable_notification asks Telegram to deliver the message silently.
                put("chat_id", chatId(ctx)); put("text", text); put("disable_notification", true)
            }.toString()
            val c = (java.net.URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 15000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Only the first 200 characters of the error body are logged.
            if (code !in 200..299) Log.e("TG", "http $code: ${(c.errorStream?.bufferedReader()?.use { it.readText() } ?: "").take(200)}")
            c.disconnect()
            code in 200..299
        } catch (e: Exception) { Log.e("TG", "send fail", e); false }
    }

}
