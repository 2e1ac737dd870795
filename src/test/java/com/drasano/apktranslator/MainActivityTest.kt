/*
 * Robolectric checks for MainActivity: the empty launcher screen and its menu, the about dialog,
 * importing through the file picker and through an ACTION_VIEW intent, a failed import, closing
 * mid-import, importing only once across recreation, and opening and deleting projects from the
 * list.
 */
package com.drasano.apktranslator

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.drasano.apktranslator.core.ProjectStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * By default the activity starts from the launcher intent. Tests that import pass an
     * ACTION_VIEW intent instead.
     */
    private fun launch(intent: Intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Copies the sample into the cache directory so it can be handed over as a file URI.
     */
    private fun sampleUri(): Uri {
        val f = File(app().cacheDir, "picked.apk")
        SAMPLE_APK.copyTo(f, overwrite = true)
        return Uri.fromFile(f)
    }

    @Test
    fun launcherShowsEmptyListToolbarMenuAndFab() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.emptyView).visibility)
        val menu = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu
        assertEquals("设置", menu.findItem(R.id.menu_settings).title)
        assertEquals("关于", menu.findItem(R.id.menu_about).title)
        assertTrue(activity.findViewById<View>(R.id.fab).isShown)
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        // The settings menu item should start SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsDialog() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertTrue(latestDialog()!!.titleText().endsWith("v1.0.0"))
    }

    @Test
    fun fabFilePickerImportsAnalysesAndOpensProject() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.fab).performClick()
        // Picks the first choice in the import dialog, which the next lines expect to launch
        // ACTION_OPEN_DOCUMENT.
        latestDialog()!!.listView.performItemClick(null, 0, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Feeds the picked file back as if the user chose it in the document picker.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(sampleUri()))

        val project = ProjectStore(app()).get(openedProjectId(activity))!!
        assertEquals("Sample Notes", project.appLabel)
        assertEquals("com.example.sample", project.packageName)
        assertEquals("1.7", project.versionName)
        assertEquals(7L, project.versionCode)
        assertEquals("英语", project.sourceLang)
        // Expected pairs of config tag and count read from the sample APK; "" is the default
        // configuration.
        assertEquals(listOf("" to 6, "ja" to 2, "de" to 1, "zh-rTW" to 2), project.languages)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun apkWithoutResourceTableFailsToImport() {
        val bad = File(app().cacheDir, "bad.apk")
        // A zip that holds only a one-byte manifest and no resources.arsc. The import should fail
        // with a message that names the missing table, and it must store no project.
        ZipOutputStream(bad.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) }
        launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)))
        idleUntil { latestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("resources.arsc") == true }
        assertEquals("导入失败", latestDialog()!!.titleText())
        assertTrue(ProjectStore(app()).list().isEmpty())
    }

    @Test
    fun closingWhileImportingShowsNoError() {
        // Uses create only, so the import starts but nothing after it runs. After destroy and
        // settle, the latest dialog must still be the import one, meaning no error dialog
        // appeared.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, sampleUri())).create()
        val importing = latestDialog()
        controller.destroy().settle()
        assertSame(importing, latestDialog())
    }

    @Test
    fun openWithImportsOnce() {
        val controller = launch(Intent(Intent.ACTION_VIEW, sampleUri()))
        openedProjectId(controller.get())
        val importDialog = latestDialog()
        // Recreation re-delivers the same VIEW intent. The expectations are that no new dialog
        // appears and the store still holds exactly one project.
        controller.recreate()
        idle()
        assertSame(importDialog, latestDialog())
        assertEquals(1, ProjectStore(app()).list().size)
    }

    @Test
    fun tapOpensAndDeleteAfterConfirmRemovesProject() {
        val keep = importSample()
        val gone = importSample()
        val activity = launch().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvProjects)
        // Maps a project id to its row position, assuming the list shows projects in
        // ProjectStore.list order.
        fun row(id: String) = rv.rows()[ProjectStore(app()).list().indexOfFirst { it.id == id }]

        row(keep.id).performClick()
        // Tapping a row should start the project screen with the project's id in the "id" extra.
        assertEquals(keep.id, shadowOf(activity).nextStartedActivity.getStringExtra("id"))

        // A long press asks for confirmation; the positive button removes both the project
        // directory and its row.
        row(gone.id).performLongClick()
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(app().filesDir, "projects/${gone.id}").exists())
        assertEquals(listOf(keep.id), ProjectStore(app()).list().map { it.id })
        assertEquals(1, rv.adapter!!.itemCount)
    }
}
