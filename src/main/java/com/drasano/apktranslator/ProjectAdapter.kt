package com.drasano.apktranslator

import com.drasano.apktranslator.core.Project

/** 项目列表：单击打开项目，长按删除。 */
class ProjectAdapter(onOpen: (Project) -> Unit, onDelete: (Project) -> Unit) :
    TwoLineAdapter<Project>(onOpen, onDelete, { p ->
        p.appLabel to "${p.packageName}  v${p.versionName} (${p.versionCode})  →  ${p.targetLangName}\n" +
            (p.outputName?.let { "已导出: $it" } ?: "尚未编译导出") + "  ·  长按删除"
    })
