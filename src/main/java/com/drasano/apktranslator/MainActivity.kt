/*
 * Shows the saved translation projects and starts new ones. onResume reloads the list from
 * ProjectStore each time the screen returns. An APK picked from a file, or passed in through the
 * launching intent, is copied into the cache, analysed by ApkAnalyzer, and saved as a new project;
 * then ProjectActivity opens with that project's id. Installed apps are imported through
 * InstalledAppsActivity instead.
 */
package com.drasano.apktranslator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.drasano.apktranslator.core.ApkAnalyzer
import com.drasano.apktranslator.core.Project
import com.drasano.apktranslator.core.ProjectStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 项目列表主页。 */
class MainActivity : AppCompatActivity() {

    private lateinit var store: ProjectStore
    private lateinit var adapter: ProjectAdapter
    private lateinit var emptyView: TextView

    /**
     * Registered while the activity is being constructed, before it starts, which the result API
     * requires; the uri is null when the user backs out of the picker, so nothing is imported.
     */
    private val pickApk = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importFromUri(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        store = ProjectStore(this)
        emptyView = findViewById(R.id.emptyView)

        val rv = findViewById<RecyclerView>(R.id.rvProjects)
        // The first callback opens a project by passing its id as the "id" extra; the second asks
        // before deleting it.
        adapter = ProjectAdapter(
            { startActivity(Intent(this, ProjectActivity::class.java).putExtra("id", it.id)) },
            { confirmDelete(it) }
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { showImportDialog() }
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))

        // 支持通过“打开方式”直接传入 APK
        intent?.data?.let { uri ->
            intent.data = null
            // The data is cleared first, so a later onCreate that gets this same intent does not
            // import the file a second time.
            importFromUri(uri)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up projects created or deleted on other screens since this one was
        // last shown.
        refresh()
    }

    private fun refresh() {
        val list = store.list()
        adapter.update(list)
        // The empty-state text is shown only when the store returns no projects.
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu); return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        R.id.menu_about -> { showAbout(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle("张明APK翻译器 v1.0.0")
            .setMessage(
                "把任意 APK 的界面文字一键翻译成中文或任意语言，改版本号、重新签名，导出可直接安装的成品 APK。\n\n" +
                "作者：张明 (Ming)\n" +
                "开源地址：github.com/example-user/SampleApkTranslator\n\n" +
                "仅供学习交流与合法本地化使用，请尊重原作者版权。"
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun showImportDialog() {
        val items = arrayOf("从文件选择 APK", "从已安装应用选择")
        AlertDialog.Builder(this)
            .setTitle("导入 APK")
            .setItems(items) { _, which ->
                if (which == 0) pickApk.launch(arrayOf("application/vnd.android.package-archive", "application/zip", "application/octet-stream", "*/*"))
                else startActivity(Intent(this, InstalledAppsActivity::class.java))
            }
            .show()
    }

    private fun importFromUri(uri: Uri) {
        val progress = AlertDialog.Builder(this)
            .setMessage("正在导入并分析 APK ...")
            .setCancelable(false)
            .create()
        progress.show()
        lifecycleScope.launch {
            // The timestamp gives each import its own cache file, so two imports do not overwrite
            // each other.
            val target = File(cacheDir, "import_${System.currentTimeMillis()}.apk")
            try {
                withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)?.use { inp ->
                        target.outputStream().use { out -> inp.copyTo(out) }
                    } ?: throw Exception("无法读取所选文件")
                }
                val meta = withContext(Dispatchers.IO) { ApkAnalyzer.analyze(this@MainActivity, target) }
                val project = withContext(Dispatchers.IO) {
                    // New projects start with Simplified Chinese ("zh-CN") as the default target
                    // language.
                    store.newProject(target, meta, "zh-CN" to "简体中文")
                }
                // The cache copy is deleted only after newProject returns, because the project is
                // built from it.
                target.delete()
                progress.dismiss()
                refresh()
                startActivity(Intent(this@MainActivity, ProjectActivity::class.java).putExtra("id", project.id))
            } catch (e: Exception) {
                // The cache copy is deleted on every failure, including cancellation, which also
                // lands here as an Exception.
                target.delete()
                ensureActive() // a closed screen stops here and shows nothing
                progress.dismiss()
                AlertDialog.Builder(this@MainActivity).setTitle("导入失败")
                    .setMessage(e.message ?: "未知错误").setPositiveButton("知道了", null).show()
            }
        }
    }

    private fun confirmDelete(project: Project) {
        AlertDialog.Builder(this)
            .setTitle("删除项目")
            .setMessage("将删除「${project.appLabel}」的翻译数据与已生成的成品 APK，确定吗？")
            .setPositiveButton("删除") { _, _ -> store.delete(project.id, true); refresh() }
            .setNegativeButton("取消", null)
            .show()
    }
}
