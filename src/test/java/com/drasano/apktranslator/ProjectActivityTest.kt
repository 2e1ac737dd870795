/*
 * Robolectric checks for ProjectActivity. They cover the overview fields, the language row
 * buttons, the target spinner and the clear-others checkbox, all saved into ProjectStore. They
 * also run auto-translation against TranslateServerStub with the Google and Baidu engines,
 * including a Baidu error, and close the screen during translation and during a build. Finally
 * they check a build's output: signature schemes, patched version code, translated label and
 * cleared languages, plus a build with no translations.
 */
package com.drasano.apktranslator

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.android.apksig.ApkVerifier
import com.drasano.apktranslator.core.ApkZip
import com.drasano.apktranslator.core.ArscEditor
import com.drasano.apktranslator.core.ProjectStore
import com.drasano.apktranslator.core.Translators
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.TranslateServerStub

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProjectActivityTest {

    /**
     * The store is read directly to check what the screen saved.
     */
    private val store = ProjectStore(app())

    private fun ProjectActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses btnAuto or btnBuild and waits for the run to finish, well or not. */
    private fun pressAndWait(activity: ProjectActivity, button: Int) {
        // Both runs show progressBar while they work, so its return to GONE marks the end whether
        // the run succeeded or failed.
        activity.findViewById<View>(button).performClick()
        idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    @Test
    fun overviewShowsProjectAndSavesMarksTargetAndOptions() {
        val p = importSample()
        val activity = openProject(p)
        assertEquals("com.example.sample\nv1.7 (7)", activity.text(R.id.tvPkgVer))
        assertTrue(activity.text(R.id.tvSourceLang).contains("英语"))
        // The suggested version code is expected to be 8, one above the sample's 7.
        assertEquals("8", activity.text(R.id.etVersionCode))
        // The sample has 10 strings in the default configuration.
        idleUntil { activity.text(R.id.tvTranslated) == "已翻译 0 / 10 条(默认配置)" }

        val langs = activity.findViewById<LinearLayout>(R.id.langsContainer)
        // Presses the button with the given label in one language row; rows follow the order of
        // project.languages, so 1 is ja and 3 is zh-rTW.
        fun press(row: Int, label: String) {
            val r = langs.getChildAt(row) as LinearLayout
            (0 until r.childCount).map { r.getChildAt(it) }.first { it is Button && it.text == label }.performClick()
        }
        assertTrue((langs.getChildAt(1) as LinearLayout).getChildAt(0).let { it as TextView }.text.startsWith("ja  ·  2 条"))
        press(1, "设为默认")
        press(3, "删除")
        assertEquals("ja", store.get(p.id)!!.builtinSourceTag)
        assertEquals(listOf("zh-rTW"), store.get(p.id)!!.deletedLangs)
        // "取消标记" on the default row is expected to clear both the built-in source tag and the
        // deleted-language list.
        press(0, "取消标记")
        assertEquals(null, store.get(p.id)!!.builtinSourceTag)
        assertEquals(emptyList<String>(), store.get(p.id)!!.deletedLangs)

        activity.findViewById<Spinner>(R.id.spinnerTarget).setSelection(Translators.LANGS.indexOfFirst { it.first == "ja" })
        // Lets the spinner's selection callback run before the store is read.
        idle()
        // One click is expected to leave clearOtherLangs false.
        activity.findViewById<CheckBox>(R.id.cbClearOther).performClick()
        assertEquals("ja" to "日语", store.get(p.id)!!.let { it.targetLang to it.targetLangName })
        assertEquals(false, store.get(p.id)!!.clearOtherLangs)
    }

    @Test
    fun autoTranslateWithGoogleSavesAllButSymbolStrings() {
        TranslateServerStub.start()
        val p = importSample()
        val activity = openProject(p)
        pressAndWait(activity, R.id.btnAuto)
        // 8 strings get translations and 2 are skipped. Going by the saved keys, the skipped ones
        // are placeholder and ellipsis.
        assertTrue(activity.text(R.id.tvStatus), activity.text(R.id.tvStatus).startsWith("自动翻译完成: 新增 8 条, 跳过 2 条"))
        val saved = store.loadTranslations(p.id)
        assertEquals(setOf("app_name", "greeting", "cafe", "long_text", "colors[0]", "colors[1]", "notes{0}", "notes{1}"), saved.keys)
        // The expected value carries the stub's [zh-CN] marker on each of the two sentences.
        assertEquals("[zh-CN] Hello world. [zh-CN] Have a nice day!", saved["greeting"])
        idleUntil { activity.text(R.id.tvTranslated) == "已翻译 8 / 10 条(默认配置)" }
    }

    @Test
    fun closingDuringAutoTranslateOrBuildShowsNoErrorAndKeepsWhatWasTranslated() {
        TranslateServerStub.start()
        val p = importSample()
        val intent = Intent(app(), ProjectActivity::class.java).putExtra("id", p.id)
        val translating = Robolectric.buildActivity(ProjectActivity::class.java, intent).setup()
        // The screen is closed right when its first translation is shown.
        translating.get().findViewById<TextView>(R.id.tvStatus).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The watcher fires on every status change, but only the first "已翻译 1 条" text triggers
            // the destroy.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { if (s!!.startsWith("已翻译 1 条")) translating.pause().stop().destroy() }
            override fun afterTextChanged(s: Editable?) {}
        })
        translating.get().findViewById<View>(R.id.btnAuto).performClick()
        translating.settle()
        assertEquals(null, latestDialog())
        // What was translated before the close is kept: only app_name.
        assertEquals(setOf("app_name"), store.loadTranslations(p.id).keys)

        // Registers an output stream for the first Downloads entry so the build's save has a
        // target.
        shadowOf(app().contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), ByteArrayOutputStream())
        val building = Robolectric.buildActivity(ProjectActivity::class.java, intent).setup()
        building.get().findViewById<View>(R.id.btnBuild).performClick()
        // Destroys the activity right after the build starts; no dialog may follow.
        building.pause().stop().destroy().settle()
        assertEquals(null, latestDialog())
    }

    @Test
    fun autoTranslateWithBaiduUsesSettingsAndShowsErrors() {
        TranslateServerStub.start()
        val p = importSample()
        // Position 1 selects Baidu, with the stub's APPID and key.
        saveSettings(1, TranslateServerStub.BAIDU_APPID, TranslateServerStub.BAIDU_KEY)
        val activity = openProject(p)
        pressAndWait(activity, R.id.btnAuto)
        // Baidu results carry the stub's [zh] marker.
        assertEquals("[zh] Café ünïcode", store.loadTranslations(p.id)["cafe"])

        store.saveTranslations(p.id, mapOf("cafe" to "咖啡"))
        // Same APPID with a wrong key, so the next run is expected to fail.
        saveSettings(1, TranslateServerStub.BAIDU_APPID, "wrong-key")
        pressAndWait(activity, R.id.btnAuto)
        assertEquals("翻译出错", latestDialog()!!.titleText())
        assertTrue(latestDialog()!!.messageText().startsWith("百度翻译错误 54001"))
        // The failed run leaves the saved translations exactly as they were.
        assertEquals(mapOf("cafe" to "咖啡"), store.loadTranslations(p.id))
    }

    @Test
    fun buildWritesTranslationsClearsLanguagesPatchesVersionAndSigns() {
        // With ja marked as the built-in source, untranslated default strings are expected to take
        // their ja text, as greeting shows below.
        val p = importSample().apply { builtinSourceTag = "ja" }
        store.save(p)
        // The long translation is 150 characters.
        store.saveTranslations(p.id, mapOf("app_name" to "示例笔记", "long_text" to "很长的".repeat(50)))
        val saved = ByteArrayOutputStream()
        shadowOf(app().contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        val activity = openProject(p)
        activity.findViewById<EditText>(R.id.etVersionCode).setText("42")
        pressAndWait(activity, R.id.btnBuild)
        assertEquals("编译成功", latestDialog()!!.titleText())
        // The expected file name joins label, target language name and version code: "Sample
        // Notes_简体中文_v42.apk".
        assertEquals("成品已保存: Sample Notes_简体中文_v42.apk", activity.text(R.id.tvOutput))

        val out = File(app().cacheDir, "out.apk").apply { writeBytes(saved.toByteArray()) }
        // Writes the captured bytes to a file so apksig can check v1, v2 and v3 signatures.
        val verified = ApkVerifier.Builder(out).build().verify()
        assertTrue(verified.errors.toString(), verified.isVerified)
        assertTrue(verified.isVerifiedUsingV1Scheme && verified.isVerifiedUsingV2Scheme && verified.isVerifiedUsingV3Scheme)
        val pm = app().packageManager
        val info = pm.getPackageArchiveInfo(out.absolutePath, 0)!!
        assertEquals(42L, info.longVersionCode)
        val ai = info.applicationInfo!!.apply { sourceDir = out.absolutePath }
        // The label resource should resolve to the translated app_name.
        assertEquals("示例笔记", pm.getResourcesForApplication(ai).getString(ai.labelRes))
        val arsc = ArscEditor(ApkZip.readApk(out, false).first { it.name == "resources.arsc" }.data)
        // Only the default configuration is expected to remain after the build.
        assertEquals(listOf("" to 6), arsc.languages())
        val values = arsc.defaultEntries().associate { it.name to it.value }
        assertEquals("很长的".repeat(50), values["long_text"])
        assertEquals("こんにちは世界", values["greeting"])
    }

    @Test
    fun buildWithoutTranslationsRefuses() {
        // A fresh project has no saved translations, so the build is expected to stop with a
        // failure dialog.
        val activity = openProject(importSample())
        pressAndWait(activity, R.id.btnBuild)
        assertEquals("编译失败", latestDialog()!!.titleText())
        assertTrue(latestDialog()!!.messageText().startsWith("没有可应用的翻译内容"))
    }
}
