/*
 * Parses a compiled resources.arsc in memory and records where each type chunk sits, along with
 * every string-valued entry under the string, array and plurals types. parse walks the top-level
 * chunks, keeps the first global string pool, and hands each package to parsePackage. parsePackage
 * reads that package's type and key pools and passes each type chunk to parseTypeChunk, which
 * fills typeChunks and entries. The query methods read only the entries list. replaceStrings
 * splices a rebuilt pool into data and reparses it, while clearConfigs writes into data in place
 * using offsets from the most recent parse.
 */
package com.drasano.apktranslator.core

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 编译过的 resources.arsc 解析器 + 就地编辑器。只编辑 Res_value.data 指向全局
 * 字符串池的根值，保持表/包/类型/条目结构不变。
 *
 * 替换字符串可以直接 replaceStrings(map)：重建全局字符串池后整体重排 resources.arsc。
 */
class ArscEditor(data: ByteArray) {
    companion object {
        /**
         * Chunk type codes read from the first u16 of each chunk header.
         */
        const val RES_STRING_POOL_TYPE = 0x0001
        const val RES_TABLE_TYPE = 0x0002
        const val RES_TABLE_PACKAGE_TYPE = 0x0200
        const val RES_TABLE_TYPE_TYPE = 0x0201
        const val RES_TABLE_TYPE_SPEC_TYPE = 0x0202

        /**
         * Res_value dataType meaning that data is an index into the global string pool.
         */
        const val TYPE_STRING = 0x03

        /**
         * Marks an absent entry; as a 32-bit offset it reads as 0xFFFFFFFF.
         */
        const val NO_ENTRY = -1
        // EntryInfo.kind 取值
        const val KIND_STRING = 0
        const val KIND_ARRAY = 1
        const val KIND_PLURAL = 2
    }

    /**
     * Replaced as a whole by replaceStrings, so bb and every recorded offset must be rebuilt by
     * parse afterwards.
     */
    private var data: ByteArray = data
    private var bb: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Only the first RES_STRING_POOL_TYPE chunk at table level is kept; it stays null when there
     * is none, and poolStart is its byte offset.
     */
    private var pool: Pool? = null
    private var poolStart = 0
    /**
     * Total size from the table header, which bounds the top-level chunk walk together with
     * data.size.
     */
    private var tableSize = 0
    private var tableHeaderSize = 12
    private val typeChunks = mutableListOf<TypeChunkRef>()
    /**
     * Key pools keyed by package id; a later package with the same id replaces the earlier pool.
     */
    private val keyPools = HashMap<Int, StringPools.Pool>()
    /**
     * One record per string-pool reference, in file order, so a key repeats across configs and
     * across array or plural items.
     */
    private val entries = mutableListOf<EntryInfo>()

    init {
        parse()
    }

    private fun u16(pos: Int): Int = bb.getShort(pos).toInt() and 0xFFFF
    private fun i32(pos: Int): Int = bb.getInt(pos)
    private fun u8(pos: Int): Int = bb.get(pos).toInt() and 0xFF

    /**
     * Clears all derived state first, so it can run again after data has been replaced.
     */
    private fun parse() {
        bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        entries.clear()
        typeChunks.clear()
        keyPools.clear()
        pool = null
        poolStart = 0
        if (data.size < 12) throw IllegalArgumentException("resources.arsc 太小")
        val magic = u16(0)
        if (magic != RES_TABLE_TYPE) {
            throw IllegalArgumentException("resources.arsc 头部不正确 (0x${magic.toString(16)})")
        }
        tableHeaderSize = u16(2)
        tableSize = i32(4)
        var pos = tableHeaderSize
        // Keeps going only while a full 8-byte chunk header fits inside both the declared table
        // size and the buffer.
        while (pos + 8 <= tableSize && pos + 8 <= data.size) {
            val ctype = u16(pos)
            val csize = i32(pos + 4)
            // A non-positive size or a chunk that overruns the buffer ends the walk rather than
            // looping or reading past the end.
            if (csize <= 0 || pos + csize > data.size) break
            when (ctype) {
                RES_STRING_POOL_TYPE -> {
                    if (pool == null) {
                        poolStart = pos
                        pool = Pool(StringPools.parse(data, pos))
                    }
                }
                RES_TABLE_PACKAGE_TYPE -> parsePackage(pos)
            }
            var next = pos + csize
            // Rounds up to a 4-byte boundary; for example, next = 13 becomes 16.
            if (next % 4 != 0) next += 4 - (next % 4)
            pos = next
        }
    }

    /**
     * Reads the package header: id at +8, a name of up to 128 UTF-16 chars at +12, and the type
     * and key pool offsets at +268 and +276, both relative to pkgStart.
     */
    private fun parsePackage(pkgStart: Int) {
        val ph = u16(pkgStart + 2)
        val ps = i32(pkgStart + 4)
        val pkgId = i32(pkgStart + 8)
        val sb = StringBuilder()
        var i = 0
        while (i < 128) {
            val c = bb.getChar(pkgStart + 12 + i * 2)
            if (c == '\u0000') break
            sb.append(c)
            i++
        }
        val typeStringsOff = i32(pkgStart + 268)
        val keyStringsOff = i32(pkgStart + 276)
        var typePool: StringPools.Pool? = null
        // The offsets must fall inside the package, and a pool that fails to parse is left null.
        // Without type names, every chunk of the package is skipped; without a key pool, no
        // entries are recorded for it.
        if (typeStringsOff in 1..<ps) {
            typePool = try { StringPools.parse(data, typeStringsOff + pkgStart) } catch (_: Exception) { null }
        }
        var keyPool: StringPools.Pool? = null
        if (keyStringsOff in 1..<ps) {
            try { keyPool = StringPools.parse(data, pkgStart + keyStringsOff) } catch (_: Exception) {}
        }
        if (keyPool != null) {
            keyPools[pkgId] = keyPool
        }
        val typeNames = HashMap<Int, String>()
        if (typePool != null) {
            val n = typePool.strings.size
            var i = 0
            while (i < n) {
                // Type ids are 1-based, so the name at pool index 0 belongs to type id 1.
                typeNames[i + 1] = typePool.strings[i]
                i++
            }
        }
        var subPos = pkgStart + ph
        // 关键：跳过 package header 后面的 key string pool 的真实大小，
        // 真正的 typeChunks 紧跟在它后面。
        if (keyPool != null) {
            val keyPoolEnd = pkgStart + keyStringsOff + keyPool.chunkSize
            subPos = maxOf(subPos, keyPoolEnd)
        }
        val pkgEnd = pkgStart + ps
        // Visits each sub-chunk until the package end, but handles only type chunks. A failure
        // inside one chunk is swallowed so that the rest of the package is still read.
        while (subPos + 8 <= pkgEnd) {
            val ctype = u16(subPos)
            val csize = i32(subPos + 4)
            if (csize <= 0 || subPos + csize > pkgEnd) break
            if (ctype == RES_TABLE_TYPE_TYPE) {
                try {
                    parseTypeChunk(subPos, pkgId, typeNames)
                } catch (_: Exception) {
                }
            }
            var next = subPos + csize
            if (next % 4 != 0) next += 4 - (next % 4)
            subPos = next
        }
    }

    /**
     * Header fields: type id byte at +8, flags at +9, entryCount at +12, entriesStart at +16, and
     * the ResTable_config at +20. A chunk whose id has no name is not recorded at all.
     */
    private fun parseTypeChunk(start: Int, pkgId: Int, types: Map<Int, String>) {
        val headerSize = u16(start + 2)
        val chunkSize = i32(start + 4)
        val id = u8(start + 8)
        val flags = u8(start + 9)
        val entryCount = i32(start + 12)
        val entriesStart = i32(start + 16)
        val typeName = types[id] ?: return
        val configTag = configTagAt(start + 20)
        val isSparse = (flags and 0x01) != 0
        val isOffset16 = (flags and 0x02) != 0
        val offsetsPos = start + headerSize

        typeChunks += TypeChunkRef(
            chunkStart = start,
            typeName = typeName,
            configTag = configTag,
            flags = flags,
            entryCount = entryCount,
            offsetsPos = offsetsPos,
            sparse = isSparse,
            offset16 = isOffset16
        )

        // 解析条目：只处理 string/array/plurals 三类。
        val isStringType = typeName == "string" || typeName == "array" || typeName == "plurals"
        if (!isStringType) return
        val kp = keyPools[pkgId] ?: return
        val chunkEnd = start + chunkSize
        for (idx in 0 until entryCount) {
            val off = entryOffset(offsetsPos, idx, isSparse, isOffset16)
            if (off == NO_ENTRY) continue
            // Entry offsets are relative to entriesStart, which is itself relative to the chunk
            // start.
            val entryPos = start + entriesStart + off
            if (entryPos + 8 > chunkEnd) continue
            val eflags = u16(entryPos + 2)
            val keyIndex = i32(entryPos + 4)
            if (keyIndex < 0 || keyIndex >= kp.strings.size) continue
            val name = kp.strings[keyIndex]
            // Flag 0x0001 marks a map (bag) entry rather than a single Res_value.
            val isComplex = (eflags and 0x0001) != 0

            if (isComplex) {
                // A map entry header is 16 bytes with the item count at +12. Each following
                // 12-byte item is a 4-byte name followed by a Res_value, with dataType at +7 and
                // data at +8.
                val p = entryPos + 16
                if (p > chunkEnd) continue
                val mapPos = entryPos + 12
                try {
                    val count = i32(mapPos)
                    // A complex entry outside the array type, including one under the string type,
                    // is tagged KIND_PLURAL.
                    val kind = if (typeName == "array") KIND_ARRAY else KIND_PLURAL
                    var mp = p
                    var ri = 0
                    while (ri < count) {
                        if (mp + 12 > chunkEnd) break
                        val dataType = u8(mp + 7)
                        val dataValue = i32(mp + 8)
                        // ri counts every item, not just the strings, so itemIndex is the item's
                        // position in the bag; a string in the second slot gets 1 even when the
                        // first slot holds something else.
                        if (dataType == TYPE_STRING && pool != null && dataValue >= 0 && dataValue < pool!!.strings.size) {
                            entries += EntryInfo(name, configTag, dataValue, pool!!.strings[dataValue], kind, ri)
                        }
                        mp += 12
                        ri++
                    }
                } catch (_: Exception) {}
            } else {
                try {
                    if (entryPos + 16 > chunkEnd) continue
                    // A simple entry has its Res_value right after the 8-byte entry header, so
                    // dataType is at +11 and data at +12.
                    val dataType = u8(entryPos + 11)
                    val dataValue = i32(entryPos + 12)
                    if (dataType == TYPE_STRING && pool != null && dataValue >= 0 && dataValue < pool!!.strings.size) {
                        // Under the string type this gives KIND_STRING, while simple entries under
                        // array or plurals become KIND_ARRAY.
                        entries += EntryInfo(name, configTag, dataValue, pool!!.strings[dataValue],
                            if (typeName == "string") KIND_STRING else KIND_ARRAY, 0)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Returns an offset relative to entriesStart, or NO_ENTRY. In the compact forms, raw 0x0010
     * becomes 64.
     */
    private fun entryOffset(offsetsPos: Int, index: Int, sparse: Boolean, offset16: Boolean): Int {
        if (sparse) {
            // Sparse offsets are (index, offset / 4) u16 pairs for the present entries only, so
            // the pair is read by its position; the entry is named by its key anyway.
            val raw = u16(offsetsPos + index * 4 + 2)
            return if (raw == 0xFFFF) NO_ENTRY else raw * 4
        }
        return if (offset16) {
            // The 16-bit form stores offset / 4 too.
            val raw = u16(offsetsPos + index * 2)
            if (raw == 0xFFFF) NO_ENTRY else raw * 4
        } else {
            // A dense 32-bit slot of 0xFFFFFFFF reads as -1, which equals NO_ENTRY.
            i32(offsetsPos + index * 4)
        }
    }

    /** ResTable_config 里读语言/国家/script 组成的配置标签；没有语言时返回空串。 */
    private fun configTagAt(cfgStart: Int): String {
        // Language bytes sit at +8 and country bytes at +10. For example, "zh", "TW" and script
        // "Hant" build "zh-rTW(Hant)", and a zero first language byte gives the empty default tag.
        if (cfgStart + 12 > data.size) return ""
        if (u8(cfgStart + 8) == 0) return ""
        fun asciiZ(pos: Int): String {
            if (u8(pos) == 0) return ""
            // Trims padding NULs and spaces from the two-byte field.
            return String(data, pos, 2, Charsets.US_ASCII).trim('\u0000', ' ')
        }
        val lang = asciiZ(cfgStart + 8)
        val country = asciiZ(cfgStart + 10)
        // locale_script[4] at +36，形如 "Hant"（首字母大写、其余小写）才采用。
        var script = ""
        if (cfgStart + 36 + 4 <= data.size) {
            val s = String(data, cfgStart + 36, 4, Charsets.US_ASCII)
            if (s.length == 4 && s[0] in 'A'..'Z' && s[1] in 'a'..'z' && s[2] in 'a'..'z' && s[3] in 'a'..'z') {
                script = s
            }
        }
        var tag = lang
        if (script.isNotEmpty() && country.isNotEmpty()) tag += "-r" + country + "(" + script + ")"
        else if (script.isNotEmpty()) tag += "(" + script + ")"
        else if (country.isNotEmpty()) tag += "-r" + country
        return tag
    }

    /** 规范化语言 tag：小写后统一去掉 "-r" 写法（zh-rTW → zh-tw）。 */
    fun normalizeTag(tag: String): String {
        // Lowercases first and then replaces every "-r", so "zh-rCN" becomes "zh-cn" and
        // "zh-rTW(Hant)" becomes "zh-tw(hant)".
        return tag.lowercase().replace("-r", "-")
    }

    /**
     * Returns the live array rather than a copy, so later clearConfigs writes show up in it.
     */
    fun bytes(): ByteArray = data
    fun hasPool() = pool != null

    /**
     * Counts KIND_STRING records across all configs, counting duplicates too.
     */
    fun totalStrings(): Int = entries.count { it.kind == KIND_STRING }

    /** 返回 (tag, 字符串条目数) 列表，保持首次出现顺序。 */
    fun languages(): List<Pair<String, Int>> {
        // Insertion order is first-seen order, and the default config appears under the empty tag.
        val order = LinkedHashMap<String, Int>()
        for (e in entries) {
            if (e.kind != KIND_STRING) continue
            order[e.configTag] = (order[e.configTag] ?: 0) + 1
        }
        return order.entries.map { it.key to it.value }
    }

    /** default 配置下的条目列表（按 key 去重）。 */
    fun defaultEntries(): List<EntryInfo> {
        val seen = HashSet<String>()
        // Uses key() so that array and plural items stay distinct; the first record for each key
        // wins.
        return entries.filter { it.configTag.isEmpty() && seen.add(it.key()) }
    }

    /** 给定配置（如 "zh-rCN"）的条目列表（按 key 去重）。 */
    fun stringsOfConfig(tag: String): List<EntryInfo> {
        val seen = HashSet<String>()
        return entries.filter { it.configTag == tag && seen.add(it.key()) }
    }

    /** 是否包含给定 locale 的字符串条目。比较时考虑格式差异，
     *  例如 zh-CN 与 zh-rCN 视为同一语言。 */
    fun hasBuiltinLocale(tag: String): Boolean {
        val target = normalizeTag(tag)
        // Compares normalized tags, so "zh-CN" matches an entry tagged "zh-rCN".
        return entries.any { it.kind == KIND_STRING && normalizeTag(it.configTag) == target }
    }

    /** 按索引替换全局字符串池内容。
     *  保持表/包/类型结构不变，只重建 StringPool 段。 */
    @Throws(IOException::class)
    fun replaceStrings(map: Map<Int, String>) {
        // The local pool shadows the field for the rest of the method.
        val pool = pool ?: error("资源表没有全局字符串池")
        val strings = ArrayList(pool.strings)
        var changed = 0
        for ((idx, s) in map) {
            // Indices outside the pool are ignored, and identical text does not count as a change.
            if (idx in strings.indices && strings[idx] != s) {
                strings[idx] = s
                changed++
            }
        }
        // With nothing changed, data and all recorded offsets stay as they are.
        if (changed == 0) return
        val newPool = StringPools.build(strings, pool.utf8)
        // Splices the bytes before the old pool, the new pool and the bytes after it. Since before
        // is a copy, patching its size field leaves the old data untouched.
        val before = data.copyOfRange(0, poolStart)
        val after = data.copyOfRange(poolStart + pool.chunkSize, data.size)
        // 更新 ResTable_header 里的总大小字段。
        ByteBuffer.wrap(before).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4, data.size - pool.chunkSize + newPool.size)
        data = before + newPool + after
        // Reparsing refreshes pool, poolStart, typeChunks and entries so they describe the new
        // bytes.
        parse()
    }

    /** 清掉选定配置（如 zh-rCN）下的字符串条目索引（写 -1），不移除配置块。 */
    fun clearConfigs(tags: Set<String>) {
        if (tags.isEmpty()) return
        // This wraps the same array, so writes land in data. The entries list is not rebuilt, so
        // the query methods keep reporting cleared values until the next parse.
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        for (chunk in typeChunks) {
            // Only string-type chunks with a non-default config are touched, and tags must match
            // exactly, so "zh-CN" does not match "zh-rCN".
            if (chunk.typeName != "string") continue
            if (chunk.configTag.isEmpty()) continue
            if (!tags.contains(chunk.configTag)) continue
            val n = chunk.entryCount
            if (chunk.offset16) {
                // In the 16-bit form, each slot becomes 0xFFFF.
                for (k in 0 until n) bb.putShort(chunk.offsetsPos + k * 2, NO_ENTRY.toShort())
            } else {
                // A sparse (index, offset) pair is 4 bytes too: both halves become 0xFFFF, so no
                // resource index matches any more and this reader sees NO_ENTRY.
                for (k in 0 until n) bb.putInt(chunk.offsetsPos + k * 4, NO_ENTRY)
            }
        }
    }

    /** 把某个 locale 下的字符串文本对应到 default 条目的全局池索引。
     *  返回 poolIndex → newText 的 Map，可交给 replaceStrings 使用。 */
    fun copyBuiltinToDefault(srcTag: String): Map<Int, String> {
        // The source tag is compared exactly, without normalizing.
        val srcEntries = entries.filter { it.kind == KIND_STRING && it.configTag == srcTag }
        val defEntries = entries.filter { it.kind == KIND_STRING && it.configTag.isEmpty() }
        val result = HashMap<Int, String>()
        val seen = HashSet<String>()
        for (se in srcEntries) {
            val key = se.name
            // Only the first source record for each name is used.
            if (!seen.add(key)) continue
            // Names with no default entry are skipped, which means nothing new is added to the
            // default config.
            val dst = defEntries.firstOrNull { it.name == key } ?: continue
            result[dst.poolIndex] = se.value
        }
        return result
    }

    /**
     * Holds the parsed global pool's encoding flag, string list and chunk size, which
     * replaceStrings needs when it rebuilds the pool.
     */
    inner class Pool(p: StringPools.Pool) {
        val utf8: Boolean = p.utf8
        val strings: ArrayList<String> = p.strings
        val chunkSize: Int = p.chunkSize
    }

    /**
     * poolIndex is the index into the global pool, value is the text at parse time, and itemIndex
     * is the position within a bag (0 for simple entries).
     */
    class EntryInfo(
        val name: String,
        val configTag: String,
        val poolIndex: Int,
        val value: String,
        val kind: Int,
        val itemIndex: Int
    ) {
        /**
         * Produces, for example, "planets[2]" for an array item and "days{1}" for a plural item,
         * which keeps items of one name apart.
         */
        fun key(): String = when (kind) {
            KIND_STRING -> name
            KIND_ARRAY -> "$name[$itemIndex]"
            KIND_PLURAL -> "$name{$itemIndex}"
            else -> name
        }
        /**
         * Any unknown kind is labelled as a string.
         */
        fun kindName(): String = when (kind) {
            KIND_STRING -> "字符串"
            KIND_ARRAY -> "数组"
            KIND_PLURAL -> "复数"
            else -> "字符串"
        }
    }

    /**
     * Location of one type chunk: offsetsPos is the chunk start plus its header size, and
     * entryCount is the number of offset slots there.
     */
    class TypeChunkRef(
        val chunkStart: Int,
        val typeName: String,
        val configTag: String,
        val flags: Int,
        val entryCount: Int,
        val offsetsPos: Int,
        val sparse: Boolean,
        val offset16: Boolean
    )
}
