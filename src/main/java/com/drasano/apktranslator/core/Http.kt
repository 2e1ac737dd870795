/*
 * Blocking HTTP helpers built on HttpURLConnection. httpGet and httpPost both go through request,
 * which applies timeouts, sends a UTF-8 form body when there is one, and returns the response body
 * decoded as UTF-8. md5 produces a lowercase hex digest, two characters per byte.
 */
package com.drasano.apktranslator.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** GET，返回响应正文；非 2xx 抛异常，交给调用方重试或报错。 */
fun httpGet(url: String): String = request(url, null)

/** POST 表单（application/x-www-form-urlencoded），返回响应正文。 */
fun httpPost(url: String, body: String): String = request(url, body)

/**
 * A null body means GET; any other body, even an empty one, makes the request a POST.
 */
private fun request(url: String, body: String?): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        // Both values are in milliseconds. A timeout throws to the caller like any other I/O
        // failure.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // For example, a 404 response throws "HTTP 404 Not Found". When there is no message, trim
        // drops the trailing space.
        if (code !in 200..299) throw IOException("HTTP $code ${conn.responseMessage ?: ""}".trim())
        return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    } finally {
        // Runs on success and on every throw.
        conn.disconnect()
    }
}

/** 小写十六进制的 MD5（百度翻译签名用）。 */
fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
