/*
 * Lists the device's installed apps and imports a chosen one as a translation project. On create,
 * `loadApps` reads the packages off the main thread, labels them and sorts them by label, then
 * hands the list to the adapter. A tap goes to `importApp`, which asks for confirmation on split
 * installs before calling `doImport`. `doImport` copies the base APK into the cache, analyzes it,
 * creates a project from it with a fixed Simplified Chinese target, and opens that project by its
 * id.
 */
package com.drasano.apktranslator

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.drasano.apktranslator.core.ApkAnalyzer
import com.drasano.apktranslator.core.ProjectStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一键导入：列出本机已安装的 App，选一个就把它的 base.apk 当作翻译项目导入。 */
class InstalledAppsActivity : AppCompatActivity() {

    private lateinit var adapter: AppAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installed_apps)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val rv = findViewById<RecyclerView>(R.id.rvApps)
        // The adapter's click callback gets the same (package, application, label) triple that
        // `loadApps` builds.
        adapter = AppAdapter { importApp(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        loadApps()
    }

    private fun loadApps() {
        lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) {
                val pm = packageManager
                val flags = PackageManager.GET_META_DATA
                // API 33 and later take a `PackageInfoFlags` object, so the int flag is widened to
                // a long there; older levels use the deprecated int overload.
                val pkgs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstalledPackages(flags)
                }
                // Packages without an `ApplicationInfo` are dropped, because both the label and
                // the source path come from it.
                pkgs.mapNotNull { pi ->
                    val ai = pi.applicationInfo ?: return@mapNotNull null
                    val label = ai.loadLabel(pm).toString()
                    Triple(pi, ai, label)
                }.sortedBy { it.third.lowercase() }
            }
            adapter.update(apps)
        }
    }

    private fun importApp(app: Triple<PackageInfo, ApplicationInfo, String>) {
        val (_, ai) = app
        // Both null and empty split lists count as a single-APK install, which imports with no
        // prompt.
        if (!ai.splitSourceDirs.isNullOrEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该应用是 Split APK（拆分安装），只翻译主 base.apk 可能不完整，导出后某些页面可能仍是原语言。\n\n仍要继续吗？")
                .setPositiveButton("继续") { _, _ -> doImport(ai) }
                .setNegativeButton("取消", null)
                .show()
        } else {
            doImport(ai)
        }
    }

    private fun doImport(ai: ApplicationInfo) {
        // The dialog cannot be cancelled, so the user cannot tap another app while this import
        // runs.
        val dlg = AlertDialog.Builder(this).setMessage("正在导入并分析 ...").setCancelable(false).create()
        dlg.show()
        lifecycleScope.launch {
            // The millisecond timestamp gives each import its own cache file name.
            val copy = File(cacheDir, "import_${System.currentTimeMillis()}.apk")
            try {
                val store = ProjectStore(this@InstalledAppsActivity)
                withContext(Dispatchers.IO) { File(ai.sourceDir).copyTo(copy, overwrite = true) }
                val info = withContext(Dispatchers.IO) { ApkAnalyzer.analyze(this@InstalledAppsActivity, copy) }
                val p = withContext(Dispatchers.IO) { store.newProject(copy, info, Pair("zh-CN", "简体中文")) }
                // The temporary copy is deleted only after `newProject` returns, and the catch
                // block deletes it as well, so it is removed whether the import succeeds or fails.
                copy.delete()
                dlg.dismiss()
                startActivity(Intent(this@InstalledAppsActivity, ProjectActivity::class.java).putExtra("id", p.id))
            } catch (e: Exception) {
                copy.delete()
                ensureActive() // a closed screen stops here and shows nothing
                dlg.dismiss()
                Toast.makeText(this@InstalledAppsActivity, "导入失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
