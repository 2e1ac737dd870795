/*
 * Shows one stored project, chosen by the "id" extra, and drives three actions on it: incremental
 * automatic translation of the default string entries, hand editing in StringEditorActivity, and
 * building the output APK through BuildPipeline. onCreate loads the Project from ProjectStore,
 * parses resources.arsc out of the stored APK into an ArscEditor, and then renders the header, the
 * language rows and the options. Target language, the clear-other flag and the default/delete
 * marks are written back to the Project and saved at once; build later reads those fields into
 * BuildPipeline.Options. Translation and build run in lifecycleScope, so closing the screen
 * cancels them, and both first check that the resource table was parsed.
 */
package com.drasano.apktranslator

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.drasano.apktranslator.core.ApkZip
import com.drasano.apktranslator.core.ArscEditor
import com.drasano.apktranslator.core.BuildPipeline
import com.drasano.apktranslator.core.Project
import com.drasano.apktranslator.core.ProjectStore
import com.drasano.apktranslator.core.Translators

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 项目主页: 信息概览 + 自动翻译 + 编译导出 */
class ProjectActivity : AppCompatActivity() {

    private lateinit var store: ProjectStore
    /**
     * Loaded once in onCreate and changed in place by the handlers below, each of which saves it
     * through store right away.
     */
    lateinit var project: Project
    /**
     * Parsed resource table of the stored APK; null means loadArsc failed, and autoTranslate and
     * build then refuse to run.
     */
    private var arsc: ArscEditor? = null

    private lateinit var langsContainer: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTranslated: TextView
    private lateinit var tvOutput: TextView
    private lateinit var cbClearOther: CheckBox
    private lateinit var cbAutoVersion: CheckBox
    private lateinit var etVersionCode: EditText
    private lateinit var spinnerTarget: Spinner

    /**
     * Before Android 10 the export writes the public Downloads folder, so on API 23-28 btnBuild
     * asks for storage first and builds once it is granted.
     */
    private val askStorage = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project)

        store = ProjectStore(this)
        // A missing extra or unknown project closes the screen before any view is bound, so none
        // of the lateinit views are touched afterwards.
        val id = intent.getStringExtra("id") ?: run { finish(); return }
        project = store.get(id) ?: run { finish(); return }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = project.appLabel.ifBlank { "项目详情" }
        toolbar.setNavigationOnClickListener { finish() }

        langsContainer = findViewById(R.id.langsContainer)
        tvStatus = findViewById(R.id.tvStatus)
        progressBar = findViewById(R.id.progressBar)
        tvTranslated = findViewById(R.id.tvTranslated)
        tvOutput = findViewById(R.id.tvOutput)
        cbClearOther = findViewById(R.id.cbClearOther)
        cbAutoVersion = findViewById(R.id.cbAutoVersion)
        etVersionCode = findViewById(R.id.etVersionCode)
        spinnerTarget = findViewById(R.id.spinnerTarget)
        etVersionCode.inputType = InputType.TYPE_CLASS_NUMBER

        // Parsing comes before refreshSummary so the summary's total can count the default
        // entries.
        loadArsc()
        renderHeader()
        renderLangs()
        setupTargetSpinner()
        setupOptions()
        setupButtons()
        refreshSummary()
    }

    /**
     * Reads the stored APK, takes the entry named exactly resources.arsc and hands its bytes to
     * ArscEditor; any failure, including a missing entry, leaves arsc null and shows the error
     * message in a long toast.
     */
    private fun loadArsc() {
        try {
            val entries = ApkZip.readApk(store.apkFile(project.id), false)
            val res = entries.firstOrNull { it.name == "resources.arsc" }
                ?: throw Exception("无 resources.arsc")
            arsc = ArscEditor(res.data)
        } catch (e: Exception) {
            arsc = null
            Toast.makeText(this, "资源表解析失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun renderHeader() {
        findViewById<TextView>(R.id.tvPkgVer).text =
            "${project.packageName}\nv${project.versionName} (${project.versionCode})"
        findViewById<TextView>(R.id.tvSourceLang).text =
            "识别的原始语言: ${project.sourceLang}  ·  内置语言: ${project.languages.size} 种"
        // outputName is set only once a build has stored a file name; while it is null the line
        // reads as not yet exported.
        tvOutput.text = project.outputName?.let { "成品已保存: $it" } ?: "尚未编译导出"
        
        // 后台加载图标
        lifecycleScope.launch {
            // Loading the icon reads the APK file, so it runs on the IO dispatcher and only the
            // result is applied on the main thread.
            val icon = withContext(Dispatchers.IO) {
                try {
                    // An archive's applicationInfo does not point at the file, so sourceDir (and
                    // publicSourceDir, which older platforms read) is set to let loadIcon read the
                    // icon from it. Any failure simply leaves the layout's default icon.
                    val pi = packageManager.getPackageArchiveInfo(store.apkFile(project.id).absolutePath, 0)
                    pi?.applicationInfo?.apply {
                        sourceDir = store.apkFile(project.id).absolutePath
                        publicSourceDir = sourceDir
                    }?.loadIcon(packageManager)
                } catch (e: Exception) { null }
            }
            if (icon != null) {
                findViewById<ImageView>(R.id.ivIcon).setImageDrawable(icon)
            }
        }
    }

    /**
     * The empty tag stands for the default (unqualified) configuration.
     */
    private fun langDisplayName(tag: String): String =
        if (tag.isEmpty()) "默认(原始)" else tag

    /**
     * Rebuilds the whole list from project.languages on every call, so each button handler re-runs
     * it to show updated marks.
     */
    private fun renderLangs() {
        langsContainer.removeAllViews()
        val langs = project.languages
        if (langs.isEmpty()) {
            langsContainer.addView(TextView(this).apply {
                text = "未识别到语言配置"
                setPadding(0, 16, 0, 16)
            })
            return
        }
        for ((tag, count) in langs) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 12, 0, 12)
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(this).apply {
                val extra = buildString {
                    // A row can carry both marks at once, e.g. "zh  ·  120 条  [编译时设为默认]  [编译时删除]".
                    if (project.builtinSourceTag == tag) append("  [编译时设为默认]")
                    if (tag in project.deletedLangs) append("  [编译时删除]")
                }
                text = "${langDisplayName(tag)}  ·  ${count} 条$extra"
                textSize = 14f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // 操作按钮
            if (tag.isNotEmpty()) {
                row.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
                    text = "设为默认"
                    setOnClickListener {
                        project.builtinSourceTag = tag
                        store.save(project)
                        Toast.makeText(this@ProjectActivity,
                            "已标记: 编译时把内置 $tag 设为默认语言(无需翻译)", Toast.LENGTH_LONG).show()
                        renderLangs()
                    }
                })
                row.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
                    text = "删除"
                    setOnClickListener {
                        // Copying to a new list and checking contains keeps the tag from being
                        // added twice when the button is pressed again.
                        val l = project.deletedLangs.toMutableList()
                        if (!l.contains(tag)) l.add(tag)
                        project.deletedLangs = l
                        store.save(project)
                        Toast.makeText(this@ProjectActivity,
                            "已标记: 编译时删除 $tag 语言", Toast.LENGTH_LONG).show()
                        renderLangs()
                    }
                })
            } else {
                row.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
                    text = "取消标记"
                    setOnClickListener {
                        project.builtinSourceTag = null
                        // Clears the default mark and keeps only empty tags in deletedLangs, so
                        // every named-language delete mark is removed at once.
                        project.deletedLangs = project.deletedLangs.filter { it.isEmpty() }
                        store.save(project)
                        renderLangs()
                    }
                })
            }
            langsContainer.addView(row)
        }
    }

    /**
     * Spinner positions match Translators.LANGS indexes one to one, each label built as "name
     * (code)".
     */
    private fun setupTargetSpinner() {
        val labels = Translators.LANGS.map { "${it.second} (${it.first})" }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTarget.adapter = adapter
        val idx = Translators.LANGS.indexOfFirst { it.first == project.targetLang }
        // A saved target code not found in the list selects the first language; when the spinner
        // reports that selection, the listener sees a different code and saves LANGS[0] as the
        // target.
        spinnerTarget.setSelection(if (idx >= 0) idx else 0)
        spinnerTarget.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                val sel = Translators.LANGS[pos]
                // Saving only on change keeps the initial selection event from writing an
                // unchanged project.
                if (project.targetLang != sel.first) {
                    project.targetLang = sel.first
                    project.targetLangName = sel.second
                    store.save(project)
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun setupOptions() {
        cbClearOther.isChecked = project.clearOtherLangs
        cbClearOther.setOnCheckedChangeListener { _, c ->
            project.clearOtherLangs = c; store.save(project)
        }
        // Auto versioning starts switched on each time the screen opens, and is not stored in the
        // project.
        cbAutoVersion.isChecked = true
        // The proposed code is one above the current one, e.g. 41 becomes "42".
        etVersionCode.setText((project.versionCode + 1).toString())
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.btnAuto).setOnClickListener { autoTranslate() }
        findViewById<Button>(R.id.btnManual).setOnClickListener {
            startActivity(Intent(this, StringEditorActivity::class.java)
                .putExtra("id", project.id))
        }
        findViewById<Button>(R.id.btnBuild).setOnClickListener {
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) askStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else build()
        }
    }

    private fun refreshSummary() {
        lifecycleScope.launch {
            // n counts every stored translation, while total counts only default entries of the
            // parsed table, or 0 when parsing failed.
            val n = withContext(Dispatchers.IO) { store.loadTranslations(project.id).size }
            val total = arsc?.defaultEntries()?.size ?: 0
            tvTranslated.text = "已翻译 $n / $total 条(默认配置)"
        }
    }

    /**
     * Posts to the main thread, so the translation loop and the build's progress callback can both
     * report through it.
     */
    private fun setStatus(msg: String) = runOnUiThread { tvStatus.text = msg }

    /** 自动翻译: 增量合并到已有翻译,失败自动重试,中断可继续 */
    private fun autoTranslate() {
        val arsc = arsc ?: run {
            Toast.makeText(this, "资源表未解析,无法翻译", Toast.LENGTH_SHORT).show(); return
        }
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The engine is chosen from the "settings" preferences, which the error dialog points the
        // user to.
        val engine = Translators.engine(prefs)

        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Loaded before the try so the catch block can still save whatever this run added.
            val translations = withContext(Dispatchers.IO) { store.loadTranslations(project.id) }
            try {
                val entries = withContext(Dispatchers.IO) { arsc.defaultEntries() }
                var skipped = 0
                var newCount = 0

                for (e in entries) {
                    // Entries whose key already has a translation are left untouched, so a rerun
                    // only fills gaps.
                    val key = e.key()
                    // 已翻译的跳过(增量)
                    if (translations.containsKey(key)) continue
                    // 纯符号/占位符原文不翻译,直接跳过
                    if (Translators.skipTranslate(e.value)) { skipped++; continue }

                    // 重试 3 次,失败再抛
                    val result = withContext(Dispatchers.IO) {
                        // Up to three attempts; a blank result counts as a failure but keeps no
                        // exception, so three blank results end in the generic "翻译失败" error.
                        var lastEx: Exception? = null
                        for (attempt in 0 until 3) {
                            try {
                                val r = engine.translate(e.value, "auto", project.targetLang)
                                if (r.isNotBlank()) return@withContext r
                            } catch (ex: Exception) {
                                lastEx = ex
                            }
                            try {
                                // Waits 300, 600 and then 900 ms after the first, second and third
                                // failed attempt, so a fully failed entry costs about 1.8 s of
                                // waiting before the throw.
                                Thread.sleep(300L * (attempt + 1))
                            } catch (_: InterruptedException) {
                            }
                        }
                        throw lastEx ?: Exception("翻译失败")
                    }
                    // Only non-blank results reach the map.
                    translations[key] = result
                    newCount++
                    setStatus("已翻译 ${newCount} 条... ${key}")
                    // Saves every 20 new entries; the rest is saved at the end, or by the catch
                    // below when the run stops early.
                    if (newCount % 20 == 0) {
                        // With 45 new entries, checkpoints happen after the 20th and 40th, and the
                        // last five are saved after the loop.
                        withContext(Dispatchers.IO) { store.saveTranslations(project.id, translations) }
                    }
                    try {
                        Thread.sleep(60) // 节流
                    } catch (_: InterruptedException) {
                    }
                }
                // Final save covers entries added since the last checkpoint.
                withContext(Dispatchers.IO) { store.saveTranslations(project.id, translations) }
                setStatus("自动翻译完成: 新增 $newCount 条, 跳过 $skipped 条(纯符号/占位符), 共 ${translations.size} 条")
                // Recounts from the store so the summary matches what was just saved.
                refreshSummary()
            } catch (e: Exception) {
                // Newer entries held only in memory since the last 20-entry checkpoint are saved
                // here too, also when the screen is closed, so the dialog's promise holds.
                withContext(NonCancellable + Dispatchers.IO) { try { store.saveTranslations(project.id, translations) } catch (_: Exception) {} }
                ensureActive() // a closed screen stops here and shows nothing
                setStatus("翻译中断: ${e.message}")
                // 给出替代方案建议弹窗
                AlertDialog.Builder(this@ProjectActivity)
                    .setTitle("翻译出错")
                    .setMessage("${e.message}\n\n提示: 国内网络如无法使用 Google 接口，" +
                        "请到「设置」切换为百度翻译并填写 APPID/密钥；" +
                        "已翻译的内容会保留。")
                    .setPositiveButton("知道了", null).show()
            } finally {
                // Runs on every path, including cancellation, so the bar never stays visible after
                // the run ends.
                progressBar.visibility = View.GONE
            }
        }
    }

    /** 编译导出 */
    private fun build() {
        if (arsc == null) {
            Toast.makeText(this, "资源表未解析,无法编译", Toast.LENGTH_SHORT).show(); return
        }
        val autoVersion = cbAutoVersion.isChecked
        // An empty or non-numeric field falls back to the stored code plus one; with auto
        // versioning off the stored code is reused unchanged.
        val versionCode = if (autoVersion) {
            (etVersionCode.text.toString().toLongOrNull() ?: project.versionCode + 1)
        } else project.versionCode

        // Arguments are positional: version code, clear-other flag, language to make default, and
        // the set of languages to delete.
        val opts = BuildPipeline.Options(
            versionCode,
            cbClearOther.isChecked,
            project.builtinSourceTag,
            project.deletedLangs.toSet()
        )
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The options were captured before launch, so changes made while the build runs do
                // not affect it.
                val pipeline = BuildPipeline(this@ProjectActivity)
                val uriStr = pipeline.build(store, project, opts, object : BuildPipeline.Progress {
                    override fun onProgress(msg: String, percent: Int) = setStatus("$msg ($percent%)")
                })
                // Prefers the file name kept on the project and falls back to the string returned
                // by the pipeline.
                tvOutput.text = project.outputName?.let { "成品已保存: $it" } ?: "成品: $uriStr"
                AlertDialog.Builder(this@ProjectActivity)
                    .setTitle("编译成功")
                    .setMessage("成品 APK 已保存到 手机下载/LoganApkTranslator/ 目录:\n${project.outputName ?: uriStr}\n\n" +
                        "安装提示:\n" +
                        "1. 与原版应用签名不同,若已安装原版请先卸载再安装;\n" +
                        "2. 再次编译导出时版本号会自动提高,可直接覆盖安装上一版翻译;\n" +
                        "3. 如应用有加固/拆分(Split APK),个别页面可能仍显示原语言。")
                    .setPositiveButton("好的", null).show()
                } catch (e: Exception) {
                // Like autoTranslate, a cancellation caught here ends the coroutine instead of
                // reporting a failure.
                ensureActive() // a closed screen stops here and shows nothing
                setStatus("编译失败: ${e.message}")
                AlertDialog.Builder(this@ProjectActivity)
                    .setTitle("编译失败")
                    .setMessage("${e.message}\n\n可尝试: 关闭「清除其他语言」、不使用「设为默认」、" +
                        "或先仅自动翻译后重试。")
                    .setPositiveButton("知道了", null).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Also runs right after onCreate, and again after returning from StringEditorActivity so
     * hand-made translations show up in the count.
     */
    override fun onResume() {
        super.onResume()
        refreshSummary()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's own navigation listener finishes too; this covers the home item if it is
        // delivered as a menu selection.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
