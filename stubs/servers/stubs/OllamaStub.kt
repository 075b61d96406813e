// Stand-in for a local ollama server (POST /api/chat, not streaming), not the real service and
// not a model: it reads the picture's text with tesseract (the ML Kit stand-in's TesseractCli) and
// answers in the JSON shape VlmClient's prompt asks for, product from a 品名 line, ingredients
// split from the text after 成分/原料, additives empty.
package stubs

import com.google.mlkit.vision.text.TesseractCli
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object OllamaStub {
    private var server: HttpServer? = null

    fun start() {
        stop()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 11434), 0).apply {
            createContext("/api/chat") { ex ->
                val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                val model = req.optString("model")
                val msgs = req.optJSONArray("messages") ?: JSONArray()
                val images = (0 until msgs.length()).flatMap { i ->
                    val a = msgs.optJSONObject(i)?.optJSONArray("images") ?: JSONArray()
                    (0 until a.length()).map { a.getString(it) }
                }
                val (code, reply) = if (model.isBlank() || images.size != 1) {
                    400 to JSONObject().put("error", "need a model and one image")
                } else {
                    val f = File.createTempFile("ollama", ".jpg")
                    val text = try {
                        f.writeBytes(Base64.getDecoder().decode(images[0]))
                        TesseractCli.read(f).text
                    } finally { f.delete() }
                    200 to JSONObject().put("model", model)
                        .put("message", JSONObject().put("role", "assistant").put("content", answer(text).toString()))
                        .put("done", true)
                }
                ex.sendJson(code, reply)
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(text: String): JSONObject {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val product = lines.firstNotNullOfOrNull { Regex("品名\\s*[:：]?\\s*(.+)").find(it)?.groupValues?.get(1) }
        val i = lines.indexOfFirst { it.contains("成分") || it.contains("原料") }
        val after = if (i < 0) "" else Regex("(成分|原料)\\s*[:：]?(.*)").find(lines[i])!!.groupValues[2] +
            lines.drop(i + 1).takeWhile { ':' !in it && '：' !in it }.joinToString("")
        val ings = after.split(Regex("[、，,;；]")).map { it.trim() }.filter { it.isNotEmpty() }
        return JSONObject().put("product", product ?: JSONObject.NULL)
            .put("ingredients", JSONArray(ings)).put("additives", JSONArray())
    }
}
