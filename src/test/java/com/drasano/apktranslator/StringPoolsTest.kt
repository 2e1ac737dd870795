package com.drasano.apktranslator

import com.drasano.apktranslator.core.ApkZip
import com.drasano.apktranslator.core.ArscEditor
import com.drasano.apktranslator.core.AxmlEditor
import com.drasano.apktranslator.core.StringPools
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringPoolsTest {

    private fun entry(apk: File, name: String) = ApkZip.readApk(apk, false).first { it.name == name }.data

    @Test
    fun aaptPoolsReadAndRoundTripInBothEncodings() {
        val long = "This line is deliberately longer than one hundred and twenty-seven characters, so that its length needs two bytes in a UTF-8 string pool entry."
        for ((apk, utf8) in listOf(SAMPLE_APK to true, File("target/samples/sample16.apk") to false)) {
            val arsc = entry(apk, "resources.arsc")
            val pool = StringPools.parse(arsc, 12)
            assertEquals(utf8, pool.utf8)
            assertTrue(pool.strings.containsAll(listOf("Café ünïcode", "你好世界", "こんにちは世界", long)))
            assertEquals(listOf("" to 6, "ja" to 2, "zh-rTW" to 2), ArscEditor(arsc).languages())

            val strings = pool.strings + listOf("示例".repeat(100), "é".repeat(200))
            assertEquals(strings, StringPools.parse(StringPools.build(strings, utf8), 0).strings)
        }
    }

    @Test
    fun patchVersionFindsVersionCodeInUtf16Manifest() {
        val apk = File(app().cacheDir, "patched.apk")
        val entries = ApkZip.readApk(SAMPLE_APK, false).map {
            if (it.name != "AndroidManifest.xml") it else ApkZip.Entry(it.name, it.method, AxmlEditor.patchVersion(it.data, 42, null))
        }
        ApkZip.write(entries, apk)
        val info = app().packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!
        assertEquals(42L, info.longVersionCode)
        assertEquals("1.7", info.versionName)
    }
}
