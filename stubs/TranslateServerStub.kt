/*
 * Stand-in for the two translation servers that GoogleFreeEngine and BaiduEngine call
 * (translate.googleapis.com and fanyi-api.baidu.com), which can't be reached here. It serves HTTPS
 * on 127.0.0.1:443 with the self-signed key target/stub.p12 that build-res.sh makes; the JVM
 * settings in pom.xml (stubs/hosts, the trust store) send the app's calls for both hosts to it.
 * It can't translate: a text's "translation" is each sentence marked with the target code, such as
 * "[zh-CN] Hello.". Baidu's answers check the sign for its one account, BAIDU_APPID/BAIDU_KEY.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object TranslateServerStub {
    const val BAIDU_APPID = "20261216000001"
    const val BAIDU_KEY = "stub-secret-key"

    private var server: HttpsServer? = null

    /** Starts the server once; when the port is taken, an earlier start in this JVM serves it. */
    @Synchronized
    fun start(keyStore: File = File("target/stub.p12"), password: String = "stubpass") {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509")
        kmf.init(ks, password.toCharArray())
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(kmf.keyManagers, null, null)
        val s = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (e: BindException) {
            return
        }
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/translate_a/single") { ex -> answer(ex, google(form(ex.requestURI.rawQuery))) }
        s.createContext("/api/trans/vip/translate") { ex ->
            answer(ex, baidu(form(String(ex.requestBody.readBytes(), Charsets.UTF_8))))
        }
        s.start()
        server = s
    }

    /** The free endpoint's answer: [[[translated, original, null, null, 10], ...], null, "auto"]. */
    private fun google(q: Map<String, String>): String {
        val tl = q["tl"] ?: "en"
        val segments = JSONArray()
        for (sentence in (q["q"] ?: "").split(Regex("(?<=[.!?。！？]\\s)"))) {
            if (sentence.isEmpty()) continue
            segments.put(JSONArray().put(mark(tl, sentence)).put(sentence).put(JSONObject.NULL).put(JSONObject.NULL).put(10))
        }
        return JSONArray().put(segments).put(JSONObject.NULL).put(q["sl"] ?: "auto").toString()
    }

    private fun baidu(f: Map<String, String>): String {
        val q = f["q"] ?: ""
        val error = when {
            f["appid"] != BAIDU_APPID -> "52003" to "UNAUTHORIZED USER"
            f["sign"] != md5Hex(BAIDU_APPID + q + f["salt"] + BAIDU_KEY) -> "54001" to "Invalid Sign"
            else -> null
        }
        if (error != null) return JSONObject().put("error_code", error.first).put("error_msg", error.second).toString()
        val to = f["to"] ?: "zh"
        val items = JSONArray()
        for (line in q.split("\n")) items.put(JSONObject().put("src", line).put("dst", mark(to, line)))
        return JSONObject().put("from", f["from"]).put("to", to).put("trans_result", items).toString()
    }

    private fun mark(lang: String, text: String) = "[$lang] $text"

    private fun form(raw: String?): Map<String, String> =
        (raw ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun md5Hex(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun answer(ex: HttpExchange, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
