/*
 * Reads an APK's identity, label, icon and resource-language data into one ApkInfo before
 * translation. Package metadata comes from the PackageManager on a best-effort basis, so any
 * failure there leaves defaults in place. The resource table is then taken from the archive
 * through ApkZip and parsed by ArscEditor. Its default-configuration values feed LangDetect to
 * guess the source language, and a missing or unsupported table throws.
 */
package com.drasano.apktranslator.core

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.File

object ApkAnalyzer {

    class ApkInfo(
        val packageName: String,
        val appLabel: String,
        val versionName: String,
        val versionCode: Long,
        val sourceLang: String,
        val languages: List<Pair<String, Int>>,
        val icon: Drawable?
    )

    fun analyze(context: Context, apk: File): ApkInfo {
        val pm = context.packageManager
        /**
         * These defaults stand when the platform can't parse the archive: empty name and version,
         * code zero, the file name as label and no icon.
         */
        var pkg = ""; var label = apk.name; var vname = ""; var vcode = 0L; var icon: Drawable? = null
        try {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_META_DATA)?.let { info ->
                pkg = info.packageName ?: ""
                try {
                    vname = info.versionName ?: ""
                    vcode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                    // The archive's path must be set as the source dir (and the public one, which
                    // older platforms read), or the label and icon can't be loaded from its
                    // resources.
                    info.applicationInfo?.apply {
                        sourceDir = apk.absolutePath
                        publicSourceDir = apk.absolutePath
                    }?.let { ai ->
                        label = try { ai.loadLabel(pm)?.toString() ?: label } catch (_: Exception) { label }
                        icon = try { ai.loadIcon(pm) } catch (_: Exception) { null }
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}

        /**
         * Every entry is decompressed into memory, signature files included, but only the first
         * one named resources.arsc at the archive root is kept.
         */
        val arsc = ApkZip.readApk(apk, false).firstOrNull { it.name == "resources.arsc" }
            ?: throw Exception("该APK没有 resources.arsc 资源表，无法进行翻译")
        val editor = ArscEditor(arsc.data)
        if (!editor.hasPool()) throw Exception("该APK的资源表格式不受支持（未找到全局字符串池）")
        val langs = editor.languages()
        val src = LangDetect.guess(editor.defaultEntries().map { it.value })
        return ApkInfo(pkg, label, vname, vcode, src, langs, icon)
    }
}
