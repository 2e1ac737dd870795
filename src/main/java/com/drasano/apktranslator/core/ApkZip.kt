/*
 * Reads APK entries into memory and writes them back as a ZIP archive laid out byte by byte.
 * readApk returns each file with decompressed bytes and its original method. write emits local
 * headers and data, then the central directory and end record, tracking the running offset in pos.
 */
package com.drasano.apktranslator.core

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object ApkZip {
    class Entry(val name: String, val method: Int, val data: ByteArray)

    fun readApk(file: File, dropSignature: Boolean): ArrayList<Entry> {
        val list = ArrayList<Entry>()
        ZipFile(file).use { zf ->
            val en = zf.entries()
            while (en.hasMoreElements()) {
                val e = en.nextElement()
                if (e.isDirectory) continue
                // Only signature-block files and MANIFEST.MF are dropped; any other META-INF
                // content stays.
                if (dropSignature) {
                    val n = e.name
                    if (n.startsWith("META-INF/") &&
                        (n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA") ||
                            n.endsWith(".EC") || n == "META-INF/MANIFEST.MF")) continue
                }
                val data = zf.getInputStream(e).use { it.readBytes() }
                list.add(Entry(e.name, e.method, data))
            }
        }
        return list
    }

    fun write(entries: List<Entry>, outFile: File) {
        val out = BufferedOutputStream(FileOutputStream(outFile), 1 shl 20)
        var pos = 0
        fun w(b: ByteArray) { out.write(b); pos += b.size }
        fun wb(v: Long, n: Int) { var x = v; repeat(n) { out.write((x and 0xFF).toInt()); x = x ushr 8 }; pos += n }
        val cds = ArrayList<CD>()
        for (e in entries) {
            val lho = pos
            var method = e.method
            val align = e.name.endsWith(".so")
            var data = e.data
            val arsc = e.name == "resources.arsc"
            // Native libraries and the resource table are forced to STORED so they can be used
            // straight from the archive, aligned below.
            if (arsc || align) method = ZipEntry.STORED
            val crc = crc32(data)
            val usize = data.size.toLong()
            if (method != ZipEntry.STORED) data = deflate(data)
            val csize = data.size.toLong()
            val nb = e.name.toByteArray()
            var padBytes: ByteArray? = null
            if (method == ZipEntry.STORED) {
                val a = if (arsc) 4 else 4096
                val after = lho + 30L + nb.size
                // Padding moves the data start to a multiple of a, e.g. a .so header at 1000 with
                // a 21-byte name gives after 1051 and need 3045. An extra field needs four bytes
                // for its own header, so a gap of 1 to 3 grows by a: after 45 with a=4 gives 3,
                // then 7.
                var need = ((a - after % a) % a).toInt()
                if (need in 1..3) need += a
                if (need > 0) {
                    padBytes = ByteArray(need)
                    padBytes[0] = 0x35; padBytes[1] = 0xD9.toByte()
                    val rest = need - 4
                    // A fixed two-byte ID, then the little-endian count of the remaining zero
                    // bytes, lets readers skip the padding as one extra-field record.
                    padBytes[2] = (rest and 0xFF).toByte(); padBytes[3] = ((rest shr 8) and 0xFF).toByte()
                }
            }
            val padLen = padBytes?.size ?: 0
            // Flag 0x0800 marks the name as UTF-8; no data descriptor is used, so the CRC and
            // sizes go straight into the local header.
            wb(0x04034b50L, 4); wb(20, 2); wb(0x0800, 2); wb(method.toLong(), 2)
            wb(0, 2); wb(33, 2); wb(crc, 4); wb(csize, 4); wb(usize, 4)
            wb(nb.size.toLong(), 2); wb(padLen.toLong(), 2)
            w(nb); padBytes?.let { w(it) }; w(data)
            cds.add(CD(nb, method, crc, csize, usize, lho))
        }
        val cdOff = pos.toLong()
        for (c in cds) {
            // Central entries carry no extra field, so padding exists only in local headers; the
            // eight zero bytes cover the extra and comment lengths, disk number and internal
            // attributes.
            wb(0x02014b50L, 4); wb(20, 2); wb(20, 2); wb(0x0800, 2); wb(c.method.toLong(), 2)
            wb(0, 2); wb(33, 2); wb(c.crc, 4); wb(c.csize, 4); wb(c.usize, 4)
            wb(c.name.size.toLong(), 2); wb(0, 8); wb(0, 4); wb(c.lho.toLong(), 4); w(c.name)
        }
        val cdSize = pos - cdOff
        wb(0x06054b50L, 4); wb(0, 4); wb(cds.size.toLong(), 2); wb(cds.size.toLong(), 2)
        wb(cdSize, 4); wb(cdOff, 4); wb(0, 2)
        out.flush(); out.close()
    }

    private class CD(val name: ByteArray, val method: Int, val crc: Long, val csize: Long, val usize: Long, val lho: Int)

    private fun crc32(b: ByteArray): Long { val c = CRC32(); c.update(b); return c.value }

    private fun deflate(data: ByteArray): ByteArray {
        // Passing true gives raw deflate data with no zlib header or checksum, the form ZIP method
        // 8 expects.
        val d = Deflater(Deflater.BEST_SPEED, true)
        d.setInput(data); d.finish()
        val out = ByteArrayOutputStream(data.size / 2 + 64)
        val buf = ByteArray(64 * 1024)
        while (!d.finished()) {
            val n = d.deflate(buf)
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        d.end()
        return out.toByteArray()
    }
}
