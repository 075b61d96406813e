// Stand-in for the Telegram Bot API (sendMessage only), not the real service: an HTTPS server on
// 127.0.0.1:443 that the test JVM reaches as api.telegram.org (stubs/servers/hosts, and the key
// store made by build/resources.sh, which holds its self-signed key pair).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object TelegramStub {
    /** Texts of the messages that arrived, oldest first. */
    val messages = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    fun start(token: String, chatId: String) {
        stop()
        messages.clear()
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("JKS")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                val (code, reply) = when {
                    ex.requestURI.path != "/bot$token/sendMessage" ->
                        401 to JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized")
                    body.optString("chat_id") != chatId ->
                        400 to JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request: chat not found")
                    else -> {
                        messages.add(body.optString("text"))
                        200 to JSONObject().put("ok", true).put("result", JSONObject()
                            .put("message_id", messages.size).put("chat", JSONObject().put("id", chatId))
                            .put("date", System.currentTimeMillis() / 1000).put("text", body.optString("text")))
                    }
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
}

/** Answers an exchange of either stand-in with a JSON body. */
internal fun HttpExchange.sendJson(code: Int, reply: JSONObject) {
    val out = reply.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, out.size.toLong())
    responseBody.use { it.write(out) }
}
