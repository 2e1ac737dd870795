/*
 * Format checks for the resource table, string pool and manifest editors against the sample APKs.
 * The table test re-encodes type chunks as sparse and 16-bit offsets, then expects the same reads
 * and the same clearing as the plain table; Robolectric's resource lookup on rebuilt APKs confirms
 * the result. The pool test reads both the UTF-8 and the UTF-16 sample and rebuilds pools in each
 * encoding. The version test patches versionCode in the manifest.
 */
package com.drasano.apktranslator

import android.content.res.Configuration
import android.content.res.Resources
import com.drasano.apktranslator.core.ApkZip
import com.drasano.apktranslator.core.ArscEditor
import com.drasano.apktranslator.core.AxmlEditor
import com.drasano.apktranslator.core.StringPools
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringPoolsTest {

    private fun entry(apk: File, name: String) = ApkZip.readApk(apk, false).first { it.name == name }.data

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Rewrites the table's type chunks into the format's other offset encodings, as aapt2 may
     * write them: [flag] 0x01 is sparse ((u16 index, u16 offset / 4) pairs of the present entries),
     * 0x02 is u16 offset / 4 for each entry with 0xFFFF for none.
     */
    private fun encodeOffsets(chunk: ByteArray, flag: Int): ByteArray {
        val b = le(chunk)
        // A chunk header starts with a u16 type, then a u16 header size, then a u32 total size at
        // offset 4.
        val hs = b.getShort(2).toInt()
        val out = ByteArrayOutputStream()
        when (b.getShort(0).toInt()) {
            0x0002, 0x0200 -> { // table, package: their header, then the chunks inside
                out.write(chunk, 0, hs)
                var p = hs
                while (p < chunk.size) {
                    // Recurses into each child chunk, cut at its declared size.
                    out.write(encodeOffsets(chunk.copyOfRange(p, p + b.getInt(p + 4)), flag))
                    p += b.getInt(p + 4)
                }
            }
            0x0201 -> {
                // In a type chunk, the u32 at 12 is the entry count and the u32 at 16 is where
                // entry data starts. The header is followed by one u32 offset per entry, with -1
                // for an absent entry.
                val offsets = (0 until b.getInt(12)).map { b.getInt(hs + it * 4) }
                val present = offsets.indices.filter { offsets[it] != -1 }
                // Sparse needs 4 bytes per present entry. Offset16 needs 2 bytes per entry,
                // rounded up to a multiple of 4; for example, 5 entries give (10 + 3) / 4 * 4 =
                // 12.
                val table = le(ByteArray(if (flag == 1) present.size * 4 else (offsets.size * 2 + 3) / 4 * 4))
                if (flag == 1) present.forEachIndexed { k, i -> table.putShort(k * 4, i.toShort()).putShort(k * 4 + 2, (offsets[i] / 4).toShort()) }
                else offsets.forEachIndexed { i, o -> table.putShort(i * 2, if (o == -1) -1 else (o / 4).toShort()) }
                // Byte 9 is the type chunk's flags byte; the chosen encoding bit is added there.
                val head = chunk.copyOf(hs).also { it[9] = (it[9].toInt() or flag).toByte() }
                // Sparse counts only present entries. Entry data now starts right after the header
                // and the new offset table.
                le(head).putInt(12, if (flag == 1) present.size else offsets.size).putInt(16, hs + table.capacity())
                out.write(head)
                out.write(table.array())
                // The entry data itself is copied unchanged from the old start position.
                out.write(chunk, b.getInt(16), chunk.size - b.getInt(16))
            }
            else -> return chunk
        }
        // The size field is rewritten because the offset table changed length.
        return out.toByteArray().also { le(it).putInt(4, it.size) }
    }

    @Test
    fun sparseAndOffset16TablesReadAndClearLikeThePlainOne() {
        val plain = entry(SAMPLE_APK, "resources.arsc")
        fun read(a: ArscEditor) = a.languages() to a.defaultEntries().map { it.key() to it.value }
        val expected = read(ArscEditor(plain))
        for (flag in listOf(0, 1, 2)) {
            // Flag 0 checks the unmodified table, copied so that clearing does not change the
            // expected input.
            val arsc = ArscEditor(if (flag == 0) plain.copyOf() else encodeOffsets(plain, flag))
            assertEquals("flag $flag", expected, read(arsc))

            arsc.clearConfigs(setOf("de", "zh-rTW"))
            // Clearing de and zh-rTW should leave only the default and ja configurations.
            assertEquals(listOf("" to 6, "ja" to 2), ArscEditor(arsc.bytes()).languages())
            val apk = File(app().cacheDir, "cleared$flag.apk")
            ApkZip.write(ApkZip.readApk(SAMPLE_APK, false).map {
                if (it.name != "resources.arsc") it else ApkZip.Entry(it.name, it.method, arsc.bytes())
            }, apk)
            val ai = app().packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!.applicationInfo!!.apply { sourceDir = apk.absolutePath }
            val res = app().packageManager.getResourcesForApplication(ai)
            // app_name and long_text, looked up by id: Robolectric's lookup by name fails on sparse tables.
            for ((locale, id) in listOf(Locale.TAIWAN to 0x7f020000, Locale.GERMAN to 0x7f020003)) {
                val config = Configuration(res.configuration).apply { setLocale(locale) }
                // With those configurations gone, Taiwanese and German lookups must resolve to the
                // same values as the default.
                assertEquals("flag $flag", res.getString(id), Resources(res.assets, res.displayMetrics, config).getString(id))
            }
        }
    }

    @Test
    fun aaptPoolsReadAndRoundTripInBothEncodings() {
        val long = "This line is deliberately longer than one hundred and twenty-seven characters, so that its length needs two bytes in a UTF-8 string pool entry."
        for ((apk, utf8) in listOf(SAMPLE_APK to true, File("target/samples/sample16.apk") to false)) {
            val arsc = entry(apk, "resources.arsc")
            // Offset 12 is right after the table header, where the table's global string pool
            // begins.
            val pool = StringPools.parse(arsc, 12)
            assertEquals(utf8, pool.utf8)
            assertTrue(pool.strings.containsAll(listOf("Café ünïcode", "你好世界", "こんにちは世界", long)))
            // Both encodings are expected to list the same languages.
            assertEquals(listOf("" to 6, "ja" to 2, "de" to 1, "zh-rTW" to 2), ArscEditor(arsc).languages())

            // Adds long strings (200 characters of "示例" and 200 "é") so the round trip also covers
            // lengths too large for a one-byte length field.
            val strings = pool.strings + listOf("示例".repeat(100), "é".repeat(200))
            // A pool built in the same encoding and parsed from offset 0 must return the same
            // list.
            assertEquals(strings, StringPools.parse(StringPools.build(strings, utf8), 0).strings)
        }
    }

    @Test
    fun patchVersionFindsVersionCodeInUtf16Manifest() {
        val apk = File(app().cacheDir, "patched.apk")
        val entries = ApkZip.readApk(SAMPLE_APK, false).map {
            // Passing null leaves versionName as it was; the assertion expects "1.7" to survive.
            if (it.name != "AndroidManifest.xml") it else ApkZip.Entry(it.name, it.method, AxmlEditor.patchVersion(it.data, 42, null))
        }
        ApkZip.write(entries, apk)
        val info = app().packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!
        assertEquals(42L, info.longVersionCode)
        assertEquals("1.7", info.versionName)
    }
}
