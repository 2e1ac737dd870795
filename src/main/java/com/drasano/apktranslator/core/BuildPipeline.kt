/*
 * Turns a stored project's APK into a translated, re-signed APK saved in the public Downloads
 * folder, on the IO dispatcher. resources.arsc is edited through ArscEditor: pool strings are
 * replaced first, then language configs are removed. The manifest is version-patched, and all
 * entries are repacked in their original order. The signed file is saved under an app-specific
 * Downloads subfolder, and its location is written back to the project.
 */
package com.drasano.apktranslator.core

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 改包编排：
 *  读 APK -> 解析 resources.arsc 全局池 -> 写入译文（同时可附加内置语言资源）
 *  -> 可选清除其他语言配置 -> 修改版本号 -> 重新打包 -> 签名 -> 保存到下载目录。
 */
class BuildPipeline(private val context: Context) {

    /**
     * A null newVersionCode means the file name uses project.versionCode; deletedLangs is always
     * honoured, even when clearOtherLangs is false.
     */
    data class Options(
        val newVersionCode: Long?,
        val clearOtherLangs: Boolean,
        /** 复制到默认配置的内置语言 tag，null 表示不启用 */
        val copyBuiltinTag: String?,
        val deletedLangs: Set<String>, // 已删除语言（其资源配置会被移除）
    )

    /**
     * Called from the IO dispatcher, with percentages rising from 5 to 100 in step order.
     */
    interface Progress { fun onProgress(msg: String, percent: Int) }

    /**
     * Returns the saved absolute path, else the content URI, else the file name. It throws if
     * either required entry is missing, the global pool is absent, no translation applies or both
     * save attempts fail.
     */
    suspend fun build(store: ProjectStore, project: Project, opts: Options, cb: Progress): String =
        withContext(Dispatchers.IO) {
            fun prog(msg: String, pct: Int) = cb.onProgress(msg, pct)

            val apkFile = store.apkFile(project.id)
            prog("读取 APK ...", 5)
            val entries = ApkZip.readApk(apkFile, true)

            val arscEntry = entries.firstOrNull { it.name == "resources.arsc" }
                ?: throw Exception("APK 中没有 resources.arsc，无法翻译资源")
            val manifestEntry = entries.firstOrNull { it.name == "AndroidManifest.xml" }
                ?: throw Exception("APK 中没有 AndroidManifest.xml")

            prog("解析资源表 ...", 15)
            val arsc = ArscEditor(arscEntry.data)
            // Checked before any edit because every translation is written by global string pool
            // index.
            if (!arsc.hasPool()) throw Exception("资源表缺少全局字符串池，无法写入翻译")

            // 1) 构建 poolIndex -> 译文
            val newValues = HashMap<Int, String>()

            // 1a) 内置语言资源复制（先复制，之后的项目译文可覆盖它）
            if (opts.copyBuiltinTag != null) {
                prog("启用内置语言 ${opts.copyBuiltinTag} ...", 20)
                // Built-in strings go into newValues first, so a project translation for the same
                // pool index overwrites them below.
                val copied = arsc.copyBuiltinToDefault(opts.copyBuiltinTag)
                newValues.putAll(copied)
            }

            // 1b) 项目译文覆盖（仅默认语言字符串）
            val translations = store.loadTranslations(project.id)
            // Only entries with a non-blank translation are written; missing or blank keys keep
            // the original string.
            for (se in arsc.defaultEntries()) {
                val key = se.key()
                val tv = translations[key]
                if (!tv.isNullOrBlank()) newValues[se.poolIndex] = tv
            }

            // Fails when neither the built-in copy nor project translations produced anything.
            if (newValues.isEmpty()) throw Exception("没有可应用的翻译内容，请先「一键自动翻译」或「手动编辑翻译」")

            prog("写入翻译（${newValues.size} 条）...", 35)
            arsc.replaceStrings(newValues)

            // 2) 可选：清除其他语言资源
            val toRemove = LinkedHashSet<String>()
            if (opts.clearOtherLangs) {
                // The empty tag is the default configuration and is never removed; the
                // LinkedHashSet merges duplicates with deletedLangs.
                for ((lang, _) in arsc.languages()) if (lang.isNotEmpty()) toRemove.add(lang)
            }
            // 显式删除的语言也确保移除
            toRemove.addAll(opts.deletedLangs.filter { it.isNotEmpty() })
            if (toRemove.isNotEmpty()) {
                prog("清除其他语言资源（${toRemove.size} 种）...", 55)
                arsc.clearConfigs(toRemove)
            }

            // 3) 可选：修改版本号
            prog("修改版本号 ...", 65)
            // The manifest is passed through patchVersion even when newVersionCode is null.
            val manifestData = AxmlEditor.patchVersion(manifestEntry.data, opts.newVersionCode, null)

            // 4) 重新打包
            prog("重新打包 ...", 75)
            // Each entry keeps its original compression method; only the two edited entries get
            // new data.
            val newEntries = entries.map { e ->
                when (e.name) {
                    "resources.arsc" -> ApkZip.Entry(e.name, e.method, arsc.bytes())
                    "AndroidManifest.xml" -> ApkZip.Entry(e.name, e.method, manifestData)
                    else -> e
                }
            }
            // Cache file names depend only on the project id, so any leftover from an earlier
            // build is deleted first.
            val unsignedApk = java.io.File(context.cacheDir, "build_${project.id}.apk")
            if (unsignedApk.exists()) unsignedApk.delete()
            ApkZip.write(newEntries, unsignedApk)

            // 5) v1+v2+v3 APK 签名
            prog("签名 APK (v1+v2+v3) ...", 88)
            val signedApk = java.io.File(context.cacheDir, "signed_${project.id}.apk")
            if (signedApk.exists()) signedApk.delete()
            ApkSignerUtil.sign(context, unsignedApk, signedApk)
            unsignedApk.delete()

            // 6) 保存到下载目录
            prog("保存到下载文件夹 ...", 95)
            // 文件名：应用名 + 语言 + 版本号
            val rawBase = project.appLabel.ifBlank { project.packageName.ifBlank { "app" } }
            // Characters not allowed in file names become underscores, e.g. "My:App" becomes
            // "My_App".
            val baseName = rawBase.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val vc = opts.newVersionCode ?: project.versionCode
            // Example: base "Demo", targetLangName "English" and vc 12 give
            // "Demo_English_v12.apk".
            fun buildName(suffix: String) = "${baseName}_${project.targetLangName}_v$vc$suffix.apk"
            var fileName = buildName("")
            var saved = saveToDownloads(signedApk, fileName)
            // A null result can come from a failed insert, a missing stream or any exception, so
            // the name gets a millisecond suffix before one retry.
            if (saved == null) {
                // 首次保存失败：换带时间戳的名再试一次
                fileName = buildName("_${System.currentTimeMillis()}")
                saved = saveToDownloads(signedApk, fileName)
                if (saved == null) throw Exception("保存到下载文件夹失败")
            }
            signedApk.delete()

            // 写入下载结果
            project.outputName = fileName
            project.outputUri = saved.first
            project.outputPath = saved.second
            store.save(project)

            prog("完成", 100)
            // On API 29 and above only the URI is set, and below it only the path, so exactly one
            // of them is normally non-null.
            return@withContext (saved.second ?: saved.first ?: fileName)
        }

    /**
     * 将源文件拷贝到公共下载目录。
     * - API 29+：用 MediaStore 写入。
     * - 更低版本：直接写公共 Downloads 目录。
     * 返回 Pair(contentUri, absolutePath)，失败返回 null。
     */
    private fun saveToDownloads(source: java.io.File, displayName: String): Pair<String?, String?>? {
        return try {
            // Below API 29 the app writes the file directly; from 29 on it goes through
            // MediaStore's Downloads collection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 老系统：直接拷贝到公共 Downloads
                val downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                val outDir = java.io.File(downloadsDir, "LoganApkTranslator")
                outDir.mkdirs()
                val outFile = java.io.File(outDir, displayName)
                // An existing file with the same name is replaced.
                source.copyTo(outFile, overwrite = true)
                Pair(null, outFile.absolutePath)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/LoganApkTranslator")
                }
                val resolver = context.contentResolver
                // 同名文件先删除（避免重复文件）
                try {
                    // Rows with the same display name are removed first so the insert does not add
                    // a duplicate; failures here are ignored.
                    resolver.delete(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        "${MediaStore.Downloads.DISPLAY_NAME}=?",
                        arrayOf(displayName)
                    )
                } catch (_: Exception) {}
                // A null URI or output stream makes the method return null, which triggers the
                // caller's retry.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
                resolver.openOutputStream(uri)?.use { out ->
                    java.io.FileInputStream(source).use { input -> input.copyTo(out) }
                } ?: return null
                Pair(uri.toString(), null)
            }
        } catch (e: Exception) {
            // Any exception in either branch is reported only as null.
            null
        }
    }
}
