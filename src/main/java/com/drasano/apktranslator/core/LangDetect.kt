/*
 * Guesses a list's main language by counting characters per Unicode block, returning a
 * Chinese-language name for it.
 */
package com.drasano.apktranslator.core

object LangDetect {
    fun guess(strings: List<String>): String {
        var zh = 0; var ja = 0; var ko = 0; var ru = 0
        var ar = 0; var th = 0; var hi = 0; var he = 0; var en = 0
        // Each character counts toward at most one bucket (the first matching range), and accented
        // Latin U+00C0–U+024F counts as English.
        for (s in strings) for (c in s) when {
            c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF -> zh++
            c.code in 0x3040..0x30FF -> ja++
            c.code in 0xAC00..0xD7AF -> ko++
            c.code in 0x0400..0x04FF -> ru++
            c.code in 0x0600..0x06FF -> ar++
            c.code in 0x0E00..0x0E7F -> th++
            c.code in 0x0900..0x097F -> hi++
            c.code in 0x0590..0x05FF -> he++
            c in 'a'..'z' || c in 'A'..'Z' || c.code in 0x00C0..0x024F -> en++
        }
        // The sort is stable, so tied counts keep this listed order.
        val sorted = listOf(
            "日语" to ja, "韩语" to ko, "俄语" to ru, "阿拉伯语" to ar,
            "泰语" to th, "印地语" to hi, "希伯来语" to he, "英语" to en,
        ).sortedByDescending { it.second }
        // Chinese needs 10 ideographs and kana under a quarter of them: zh=40, ja=10 fails, so
        // ja>=5 gives Japanese.
        return when {
            (zh >= 10 && ja * 4 < zh) -> "中文"
            ja >= 5 -> "日语"
            else -> sorted.firstOrNull { it.second >= 10 }?.first ?: "未知"
        }
    }
}
