/*
 * Reads and writes Android binary-resource string-pool chunks as little-endian bytes. `parse`
 * reads the chunk header, the offset table and each string into a `Pool`, in the UTF-8 or UTF-16
 * form that the flags select. `build` does the reverse and writes a fresh chunk from a list of
 * strings. Strings keep their list index because resources refer to them by position. Length
 * prefixes go through matched pairs of helpers: `readVarint`/`writeVarint` for UTF-8 and
 * `readLen16`/`writeLen16` for UTF-16.
 */
package com.drasano.apktranslator.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Shared codec for Android binary-XML "string pool" chunks (RES_STRING_POOL_TYPE).
 */
object StringPools {

    const val UTF8_FLAG = 0x00000100

    /**
     * Holds the decoded strings together with the position and sizes of the original chunk, so a
     * caller can find the byte range that a rebuilt chunk replaces.
     */
    class Pool(
        val utf8: Boolean,
        val strings: ArrayList<String>,
        val chunkStart: Int,
        val chunkSize: Int,
        val headerSize: Int
    )

    /** Parses the string-pool chunk starting at [chunkStart]. */
    fun parse(data: ByteArray, chunkStart: Int): Pool {
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val type = shortAt(data, chunkStart)
        require(type == ArscEditor.RES_STRING_POOL_TYPE) { "not a string pool chunk: 0x${type.toString(16)}" }
        val headerSize = shortAt(data, chunkStart + 2)
        val chunkSize = intAt(data, chunkStart + 4)
        val count = intAt(data, chunkStart + 8)
        /**
         * The field at +12, the style count, is not read, so style spans are not decoded.
         */
        val flags = intAt(data, chunkStart + 16)
        val stringsStart = intAt(data, chunkStart + 20)
        val isUtf8 = (flags and UTF8_FLAG) != 0

        val offsetsStart = chunkStart.toLong() + headerSize
        /**
         * The sum is done in Long so that a huge count cannot overflow Int and slip past the
         * bounds check.
         */
        require(count >= 0 && offsetsStart + count.toLong() * 4 <= data.size) {
            "string pool count out of range: $count"
        }

        val offsets = IntArray(count)
        bb.position(chunkStart + headerSize)
        for (i in 0 until count) offsets[i] = bb.int

        val strings = ArrayList<String>(count)
        for (i in 0 until count) {
            val pos = chunkStart + stringsStart + offsets[i]
            // An offset outside the data still adds "", so every later string keeps its index.
            if (pos < 0 || pos >= data.size) { strings.add(""); continue }
            bb.position(pos)
            val s = try {
                if (isUtf8) {
                    // The first length counts UTF-16 units and is skipped; the second is the byte
                    // count.
                    readVarint(bb); val byteLen = readVarint(bb)
                    val buf = ByteArray(byteLen); bb.get(buf)
                    String(buf, Charsets.UTF_8)
                } else {
                    val len = readLen16(bb)
                    val buf = ByteArray(len * 2); bb.get(buf)
                    String(buf, Charsets.UTF_16LE)
                }
            } catch (e: Exception) { "" }
            strings.add(s)
        }
        return Pool(isUtf8, strings, chunkStart, chunkSize, headerSize)
    }

    fun readVarint(b: ByteBuffer): Int {
        val first = b.get().toInt() and 0xFF
        // With the high bit set, a second byte gives a 15-bit value: bytes 0x81 0x2C give (0x01
        // shl 8) or 0x2C = 300.
        return if (first and 0x80 != 0) ((first and 0x7F shl 8) or (b.get().toInt() and 0xFF)) else first
    }

    /**
     * UTF-16 lengths are 16-bit units; with the high bit set a second unit follows, so 0x8001
     * 0x0000 gives 0x10000.
     */
    private fun readLen16(b: ByteBuffer): Int {
        val first = b.short.toInt() and 0xFFFF
        return if (first and 0x8000 != 0) ((first and 0x7FFF) shl 16) or (b.short.toInt() and 0xFFFF) else first
    }

    private fun writeLen16(out: ByteArrayOutputStream, v: Int) {
        val units = if (v > 0x7FFF) intArrayOf(0x8000 or (v ushr 16), v and 0xFFFF) else intArrayOf(v)
        for (u in units) { out.write(u and 0xFF); out.write(u ushr 8) }
    }

    private fun writeVarint(out: ByteArrayOutputStream, v: Int) {
        if (v and 0x7F != v) {
            // The inverse of `readVarint`: 300 is written as 0x81, 0x2C.
            out.write(0x80 or (v ushr 8)); out.write(v and 0xFF)
        } else out.write(v)
    }

    private fun encodeString(s: String, utf8: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        if (utf8) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            // The first length counts UTF-16 units, so "hé" writes 2 and then 3 for its UTF-8
            // bytes.
            writeVarint(out, s.length)     // utf16 char count
            writeVarint(out, bytes.size)   // utf8 byte count
            out.write(bytes); out.write(0) // terminator
        } else {
            writeLen16(out, s.length)
            out.write(s.toByteArray(Charsets.UTF_16LE)); out.write(0); out.write(0)
        }
        return out.toByteArray()
    }

    /** Rebuilds a complete string-pool chunk from the given strings (same encoding). */
    fun build(strings: List<String>, utf8: Boolean): ByteArray {
        val headerSize = 28
        val offsets = IntArray(strings.size)
        val data = ByteArrayOutputStream()
        strings.forEachIndexed { i, s ->
            offsets[i] = data.size()
            data.write(encodeString(s, utf8))
            // UTF-8 entries are padded so each string starts at a 4-byte boundary.
            if (utf8) {
                while (data.size() % 4 != 0) data.write(0)
            }
        }
        // Example in UTF-8 with "a" and "hé": "a" takes 1+1+1+1 = 4 bytes, and "hé" takes 1+1+3+1
        // = 6 bytes, padded to 8. That gives offsets [0, 4], stringsStart 28+8 = 36 and a total of
        // 48, with no end padding.
        val stringsStart = headerSize + strings.size * 4
        // Pad total chunk size to a 4-byte boundary.
        val rawSize = stringsStart + data.size()
        // UTF-16 strings are not padded one by one, so here one 1-char string gives 28+4+6 = 38
        // bytes plus 2 bytes of padding, 40 in all.
        val padding = (4 - rawSize % 4) % 4
        val totalSize = rawSize + padding
        val out = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
        out.putShort(ArscEditor.RES_STRING_POOL_TYPE.toShort()); out.putShort(headerSize.toShort()); out.putInt(totalSize)
        // The style count here and the styles offset below are both written as zero, so the chunk
        // carries no style data.
        out.putInt(strings.size); out.putInt(0); out.putInt(if (utf8) UTF8_FLAG else 0)
        out.putInt(stringsStart); out.putInt(0)
        for (o in offsets) out.putInt(o)
        out.put(data.toByteArray())
        repeat(padding) { out.put(0) }
        return out.array()
    }

    /**
     * Reads two bytes little-endian; fewer than two bytes left at `pos` throws
     * ArrayIndexOutOfBoundsException.
     */
    fun shortAt(data: ByteArray, pos: Int): Int =
        (data[pos].toInt() and 0xFF) or ((data[pos + 1].toInt() and 0xFF) shl 8)

    /**
     * Reads four bytes little-endian, the least significant byte first.
     */
    fun intAt(data: ByteArray, pos: Int): Int =
        (data[pos].toInt() and 0xFF) or
        ((data[pos + 1].toInt() and 0xFF) shl 8) or
        ((data[pos + 2].toInt() and 0xFF) shl 16) or
        ((data[pos + 3].toInt() and 0xFF) shl 24)
}
