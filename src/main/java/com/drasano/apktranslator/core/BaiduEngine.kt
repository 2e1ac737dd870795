/*
 * Implements a translation engine that sends a signed form-encoded request to Baidu's general text
 * translation API and joins the returned segments. The configured appid and key must both be
 * non-blank before any request is made.
 */
package com.drasano.apktranslator.core

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** 百度通用文本翻译（需在设置填写 APPID 与密钥） */
class BaiduEngine(private val appid: String, private val key: String) : TranslationEngine {
    override val id = "baidu"
    override val displayName = "百度翻译"

    override fun translate(text: String, from: String, to: String): String {
        require(appid.isNotBlank() && key.isNotBlank()) { "请先在设置中填写百度翻译 APPID 与密钥" }
        // Salt is the current time in tenths of a second, e.g. 1234567 ms gives "12345"; the same
        // salt goes into the signature and the request body.
        val salt = (System.currentTimeMillis() / 100).toString()
        // Signature input is appid, text, salt and key concatenated in exactly this order.
        val sign = md5(appid + text + salt + key)
        // Tags missing from BAIDU_LANG fall back to the part before the first '-', so "pt-BR"
        // becomes "pt" while "zh-CN" maps to "zh".
        val toLang = BAIDU_LANG[to] ?: to.substringBefore('-')
        val body = "q=" + URLEncoder.encode(text, "UTF-8") +
            "&from=auto&to=$toLang&appid=$appid&salt=$salt&sign=$sign"
        val resp = httpPost("https://fanyi-api.baidu.com/api/trans/vip/translate", body)
        val j = JSONObject(resp)
        // Any response carrying error_code is raised as an exception with the code and message.
        if (j.has("error_code")) throw RuntimeException("百度翻译错误 ${j.optString("error_code")}: ${j.optString("error_msg")}")
        val arr: JSONArray = j.getJSONArray("trans_result")
        val sb = StringBuilder()
        // Each trans_result item contributes its dst on its own line; an empty array yields an
        // empty string.
        for (i in 0 until arr.length()) {
            if (i > 0) sb.append('\n')
            sb.append(arr.getJSONObject(i).optString("dst"))
        }
        return sb.toString()
    }

    companion object {
        // 本工具的语言代码 -> 百度语言代码
        val BAIDU_LANG = mapOf(
            "zh-CN" to "zh", "zh-TW" to "cht", "en" to "en", "ja" to "jp", "ko" to "kor",
            "fr" to "fra", "de" to "de", "es" to "spa", "pt" to "pt", "ru" to "ru",
            "it" to "it", "ar" to "ara", "th" to "th", "vi" to "vie", "id" to "id",
            "ms" to "may", "tr" to "tr", "nl" to "nl", "pl" to "pl", "uk" to "ukr",
            "el" to "el", "hi" to "hi", "fa" to "fa", "he" to "he", "ro" to "ro",
            "hu" to "hu", "cs" to "cs", "sv" to "swe", "da" to "dan", "fi" to "fin",
            "bn" to "bn", "ur" to "ur", "my" to "my", "km" to "km", "lo" to "lo",
        )
    }
}
