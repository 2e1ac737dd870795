/*
 * Holds one APK translation job's metadata and settings.
 */
package com.drasano.apktranslator.core

/**
 * Package metadata is fixed, while target, deletion and output fields are vars, and the data-class
 * hashCode reads them all.
 */
data class Project(
    val id: String,
    val apkFileName: String,
    val packageName: String,
    val appLabel: String,
    val versionName: String,
    val versionCode: Long,
    val sourceLang: String,   // 原APK主语言
    val languages: List<Pair<String, Int>>, // 支持的语言及条目数
    var targetLang: String,
    var targetLangName: String,
    var clearOtherLangs: Boolean = true,
    var builtinSourceTag: String? = null,
    var deletedLangs: List<String> = emptyList(),
    var outputName: String? = null,
    var outputUri: String? = null,
    var outputPath: String? = null,
)
