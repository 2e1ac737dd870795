/*
 * Implements TranslationEngine by sending one GET request per text to a public translate endpoint
 * and joining the returned pieces.
 */
package com.drasano.apktranslator.core

import java.net.URLEncoder

import org.json.JSONArray

object GoogleFreeEngine : TranslationEngine {
    override val id = "google"
    override val displayName = "Google翻译(免费接口)"

    override fun translate(text: String, from: String, to: String): String {
        // The source is always sent as auto, so the service picks it; the target and text are
        // URL-encoded as UTF-8.
        val url = "https://translate.googleapis.com/translate_a/single" +
            "?client=gtx&sl=auto&tl=${URLEncoder.encode(to, "UTF-8")}&dt=t" +
            "&q=${URLEncoder.encode(text, "UTF-8")}"
        // The first element is an array of segments, each with its translated piece at index 0,
        // appended in order.
        val arr = JSONArray(httpGet(url)).getJSONArray(0)
        val sb = StringBuilder()
        for (i in 0 until arr.length()) sb.append(arr.getJSONArray(i).getString(0))
        return sb.toString()
    }
}
