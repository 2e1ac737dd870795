/*
 * Lets the user choose the translation engine and enter the Baidu APPID and key, all kept in the
 * "settings" preferences that Translators.engine reads back. onCreate builds the spinner from a
 * fixed engine list and preselects whatever Translators.engine currently returns. It then prefills
 * the two account fields from the same preferences. Save writes the engine id and both trimmed
 * fields in one edit, then closes the screen.
 */
package com.drasano.apktranslator

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.drasano.apktranslator.core.BaiduEngine
import com.drasano.apktranslator.core.GoogleFreeEngine
import com.drasano.apktranslator.core.Translators

/** 设置：选择翻译引擎，填写百度翻译 APPID 与密钥，存入 "settings" 偏好供 Translators.engine 读取。 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The list order fixes spinner positions: 0 is Google and 1 is Baidu, which saveSettings
        // in the tests depends on. The empty-credential BaiduEngine serves only for its id and
        // displayName; the real APPID and key are stored as separate preferences.
        val engines = listOf(GoogleFreeEngine, BaiduEngine("", ""))
        val spinner = findViewById<Spinner>(R.id.spinnerEngine)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, engines.map { it.displayName })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // The current id comes through Translators.engine rather than a raw preference read, so an
        // absent or unrecognised stored value selects Google.
        val current = Translators.engine(prefs).id
        spinner.setSelection(engines.indexOfFirst { it.id == current })

        val etAppid = findViewById<EditText>(R.id.etBaiduAppid)
        val etKey = findViewById<EditText>(R.id.etBaiduKey)
        etAppid.setText(prefs.getString(Translators.PREF_BAIDU_APPID, ""))
        etKey.setText(prefs.getString(Translators.PREF_BAIDU_KEY, ""))

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // All three values go in one editor, so they are stored together. The spinner position
            // indexes the same engines list that fed the adapter. Trimming removes stray spaces,
            // so " abc " is stored as "abc". apply() updates the in-memory preferences at once, so
            // calling finish right after does not lose them.
            prefs.edit()
                .putString(Translators.PREF_ENGINE, engines[spinner.selectedItemPosition].id)
                .putString(Translators.PREF_BAIDU_APPID, etAppid.text.toString().trim())
                .putString(Translators.PREF_BAIDU_KEY, etKey.text.toString().trim())
                .apply()
            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
