package com.drasano.apktranslator

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

/** 已安装应用列表：应用名 + 包名，单击导入。 */
class AppAdapter(onPick: (Triple<PackageInfo, ApplicationInfo, String>) -> Unit) :
    TwoLineAdapter<Triple<PackageInfo, ApplicationInfo, String>>(onPick, null, { it.third to it.first.packageName })
