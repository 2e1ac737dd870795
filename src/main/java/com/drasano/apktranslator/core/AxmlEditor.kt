/*
 * Rewrites the versionCode and versionName attributes of the first element chunk in an Android
 * binary XML document. A new name is appended to a rebuilt string pool, then the attributes' typed
 * values are patched in place. Failed bounds checks return the data unpatched.
 */
package com.drasano.apktranslator.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

object AxmlEditor {

    private fun u16(d: ByteArray, p: Int) = StringPools.shortAt(d, p)
    private fun i32(d: ByteArray, p: Int) = StringPools.intAt(d, p)

    fun patchVersion(data: ByteArray, newVersionCode: Long?, newVersionName: String?): ByteArray {
        if (newVersionCode == null && newVersionName == null) return data
        if (u16(data, 0) != 0x0003) throw IllegalArgumentException("不是有效的二进制XML")
        var sp = StringPools.parse(data, 8)
        var data = data
        // After the 8-byte header and the string pool, chunks are skipped by their declared size;
        // a size of zero or less, or one that overruns, returns the input as is.
        var pos = sp.chunkSize + 8
        while (pos + 8 <= data.size) {
            val type = u16(data, pos)
            if (type == 0x0102) break
            val sz = i32(data, pos + 4)
            if (sz <= 0) return data
            pos += sz
            if (pos > data.size) return data
        }
        if (pos + 24 > data.size) return data

        var versionNameIdx = -1
        if (newVersionName != null) {
            val strings = sp.strings.toMutableList()
            // Appending keeps every existing string index valid, so only the new name's index is
            // needed.
            val idx = strings.size; strings.add(newVersionName)
            val newPool = StringPools.build(strings, sp.utf8)
            val delta = newPool.size - sp.chunkSize
            val rebuilt = data.copyOfRange(0, 8) + newPool + data.copyOfRange(sp.chunkSize + 8, data.size)
            ByteBuffer.wrap(rebuilt).order(ByteOrder.LITTLE_ENDIAN).putInt(4, rebuilt.size)
            data = rebuilt
            sp = StringPools.parse(data, 8)
            versionNameIdx = idx
            // The element shifts by the pool's growth, e.g. 1000 to 1024 bytes moves it by 24.
            pos += delta
        }

        val attrStart = u16(data, pos + 24)
        val attrSize = u16(data, pos + 26)
        val attrCount = u16(data, pos + 28)
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until attrCount) {
            // attribute offsets are relative to the element extension after the 16-byte node header
            val ao = pos + 16 + attrStart + i * attrSize
            if (ao + 20 > data.size) break
            val nameIdx = i32(data, ao + 4)
            val name = if (nameIdx in sp.strings.indices) sp.strings[nameIdx] else ""
            if (newVersionCode != null && name == "versionCode") {
                // Only the low 32 bits of the code survive toInt.
                bb.put(ao + 15, 0x10.toByte()); bb.putInt(ao + 16, newVersionCode.toInt())
            } else if (newVersionName != null && versionNameIdx >= 0 && name == "versionName") {
                bb.putInt(ao + 8, versionNameIdx); bb.put(ao + 15, ArscEditor.TYPE_STRING.toByte()); bb.putInt(ao + 16, versionNameIdx)
            }
        }
        return data
    }
}
