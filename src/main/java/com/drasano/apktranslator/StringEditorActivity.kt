/*
 * Lets the user translate every string in an APK's default resource table. The table is loaded off
 * the main thread and shown as a filtered list. The translations map from ProjectStore is handed
 * to StringAdapter by reference, so edits in the list land in the same map. saveAndFinish and
 * onPause later write that map back. Filtering reruns after loading finishes and whenever the
 * search text or the untranslated checkbox changes.
 */
package com.drasano.apktranslator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.drasano.apktranslator.core.ApkZip
import com.drasano.apktranslator.core.ArscEditor
import com.drasano.apktranslator.core.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 全量字符串编辑器：列出 default 表所有文字，逐条译文（可搜索/只看未译） */
class StringEditorActivity : AppCompatActivity() {

    /**
     * The key indexes the translations map, and applyFilter searches name, original and the
     * current translation.
     */
    data class Row(val key: String, val name: String, val original: String, val kindName: String)

    private lateinit var store: ProjectStore
    private lateinit var projectId: String
    private lateinit var translations: HashMap<String, String>
    private lateinit var adapter: StringAdapter
    private lateinit var tvCount: TextView
    /**
     * Stays empty until load completes, so filtering and counting before then show zero rows.
     */
    private var allRows: List<Row> = emptyList()
    private var onlyUntranslated = false
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_string_editor)
        store = ProjectStore(this)
        // A missing extra becomes an empty id, which makes onPause skip saving.
        projectId = intent.getStringExtra("id") ?: ""
        translations = store.loadTranslations(projectId)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { saveAndFinish() }

        val etSearch = findViewById<EditText>(R.id.etSearch)
        val cbUn = findViewById<CheckBox>(R.id.cbUntranslated)
        tvCount = findViewById(R.id.tvCount)
        val rv = findViewById<RecyclerView>(R.id.rvStrings)

        // The adapter gets the shared map plus a callback that recomputes the translated count.
        adapter = StringAdapter(translations) { refreshCount() }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { searchText = s?.toString() ?: ""; applyFilter() }
        })
        cbUn.setOnCheckedChangeListener { _, checked -> onlyUntranslated = checked; applyFilter() }

        load()
    }

    private fun load() {
        // The dialog cannot be cancelled, which blocks interaction until the rows arrive or
        // loading fails.
        val pd = AlertDialog.Builder(this).setMessage("正在加载全部界面文字 ...").setCancelable(false).create(); pd.show()
        lifecycleScope.launch {
            try {
                // Unzipping and parsing run on the IO dispatcher, and the result is assigned back
                // on the main thread, so allRows and the adapter are only touched there.
                val rows = withContext(Dispatchers.IO) {
                    val entries = ApkZip.readApk(store.apkFile(projectId), false)
                    // With no resources.arsc entry, this throws into the catch below, which shows
                    // the message and closes the screen when the button is pressed.
                    val arsc = entries.firstOrNull { it.name == "resources.arsc" } ?: throw Exception("无 resources.arsc")
                    ArscEditor(arsc.data).defaultEntries().map { Row(it.key(), it.name, it.value, it.kindName()) }
                }
                allRows = rows
                pd.dismiss()
                applyFilter()
            } catch (e: Exception) {
                ensureActive() // a closed screen stops here and shows nothing
                pd.dismiss()
                AlertDialog.Builder(this@StringEditorActivity).setTitle("加载失败").setMessage(e.message).setPositiveButton("返回") { _, _ -> finish() }.show()
            }
        }
    }

    private fun applyFilter() {
        // Matching ignores case and surrounding spaces. A query of " OK " becomes "ok" and keeps a
        // row whose name, original or translation contains "ok".
        val q = searchText.trim().lowercase()
        val filtered = allRows.filter { row ->
            val tv = translations[row.key] ?: ""
            // A translation that is only whitespace counts as untranslated here and in
            // refreshCount.
            if (onlyUntranslated && tv.isNotBlank()) return@filter false
            if (q.isNotEmpty()) {
                val hit = row.name.lowercase().contains(q) || row.original.lowercase().contains(q) || tv.lowercase().contains(q)
                if (!hit) return@filter false
            }
            true
        }
        adapter.update(filtered)
        refreshCount()
    }

    private fun refreshCount() {
        // Counts every non-blank value in the map, regardless of the current filter, against the
        // total number of loaded rows.
        val done = translations.values.count { it.isNotBlank() }
        tvCount.text = "已翻译 $done / ${allRows.size} 条"
    }

    /**
     * Used by both the toolbar's navigation button and the save menu item.
     */
    private fun saveAndFinish() { store.saveTranslations(projectId, translations); finish() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { menuInflater.inflate(R.menu.menu_editor, menu); return true }
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_save -> { saveAndFinish(); true }
        else -> super.onOptionsItemSelected(item)
    }
    /**
     * Persists edits whenever the screen leaves the foreground, so they survive even without an
     * explicit save.
     */
    override fun onPause() { super.onPause(); if (projectId.isNotEmpty()) store.saveTranslations(projectId, translations) }
}
