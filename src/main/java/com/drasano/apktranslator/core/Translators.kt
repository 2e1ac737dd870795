/*
 * Holds the preference keys shared with SettingsActivity, the target-language list, engine
 * selection from the preferences, and a check for strings that hold no words to translate.
 */
package com.drasano.apktranslator.core

import android.content.SharedPreferences

/**
 * LANGS pairs the BaiduEngine.BAIDU_LANG keys with the display names by position, and zip stops at
 * the shorter list. skipTranslate first strips the placeholders and then looks for any letter. For
 * example, "%1$d / %2$d" leaves "/" and is skipped, while "%d items" keeps "items" and is
 * translated.
 */
object Translators {
    // "settings" 偏好里的键，SettingsActivity 写入，engine() 读取
    const val PREF_ENGINE = "engine"
    const val PREF_BAIDU_APPID = "baidu_appid"
    const val PREF_BAIDU_KEY = "baidu_key"

    /** 目标语言：(本工具的语言代码, 显示名)，代码即 BaiduEngine.BAIDU_LANG 的键，按其顺序 */
    val LANGS: List<Pair<String, String>> = BaiduEngine.BAIDU_LANG.keys.zip(listOf(
        "简体中文", "繁體中文", "英语", "日语", "韩语", "法语", "德语", "西班牙语", "葡萄牙语", "俄语",
        "意大利语", "阿拉伯语", "泰语", "越南语", "印尼语", "马来语", "土耳其语", "荷兰语", "波兰语", "乌克兰语",
        "希腊语", "印地语", "波斯语", "希伯来语", "罗马尼亚语", "匈牙利语", "捷克语", "瑞典语", "丹麦语", "芬兰语",
        "孟加拉语", "乌尔都语", "缅甸语", "高棉语", "老挝语",
    ))

    /** 设置里选择的引擎，默认 Google。 */
    fun engine(prefs: SharedPreferences): TranslationEngine =
        if (prefs.getString(PREF_ENGINE, GoogleFreeEngine.id) == "baidu") {
            // Only the exact stored value "baidu" picks Baidu. A null from getString becomes "",
            // so the engine always gets non-null strings.
            BaiduEngine(prefs.getString(PREF_BAIDU_APPID, "") ?: "", prefs.getString(PREF_BAIDU_KEY, "") ?: "")
        } else GoogleFreeEngine

    // 格式占位符：%s、%1$s、%d、%.2f、%% 以及 {0}、{name}
    private val PLACEHOLDER = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]|\\{\\w*\\}")

    /** 去掉占位符后没有任何文字（只剩符号、数字、空白）的原文不必翻译。 */
    fun skipTranslate(text: String): Boolean = text.replace(PLACEHOLDER, "").none { it.isLetter() }
}
