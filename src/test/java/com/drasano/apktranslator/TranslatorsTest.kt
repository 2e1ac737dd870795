/*
 * Unit tests checking which strings Translators.skipTranslate passes over, and the message
 * BaiduEngine gives when it has no APPID.
 */
package com.drasano.apktranslator

import com.drasano.apktranslator.core.BaiduEngine
import com.drasano.apktranslator.core.Translators
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslatorsTest {

    @Test
    fun skipTranslateOnlyForSymbolsDigitsAndPlaceholders() {
        // Symbols, digits, whitespace, format placeholders and the empty string alone are all
        // skipped.
        for (s in listOf("%1\$s", "%d", "{0}", "…", "", " 12:30 ", "%.2f%%", "%1\$s / %2\$d", "→ •"))
            assertTrue(s, Translators.skipTranslate(s))
        // A word in any script next to a placeholder makes the string translatable.
        for (s in listOf("OK", "%d notes", "Hello {0}", "你好", "%1\$s 条"))
            assertFalse(s, Translators.skipTranslate(s))
    }

    @Test
    fun baiduWithoutAccountSaysSo() {
        // An empty APPID makes translate throw, and the exception's message is checked.
        val e = runCatching { BaiduEngine("", "key").translate("Hello", "auto", "zh-CN") }.exceptionOrNull()
        assertEquals("请先在设置中填写百度翻译 APPID 与密钥", e!!.message)
    }
}
