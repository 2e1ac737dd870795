/*
 * Robolectric checks for StringEditorActivity, opened through the intent that ProjectActivity's
 * manual button starts. They cover listing, search, the untranslated filter, edits counted as they
 * are typed, saving only non-empty translations, and closing while loading.
 */
package com.drasano.apktranslator

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasano.apktranslator.core.ProjectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StringEditorActivityTest {

    @Test
    fun listsFiltersEditsAndSavesStrings() {
        val p = importSample()
        val project = openProject(p)
        project.findViewById<android.view.View>(R.id.btnManual).performClick()
        // Builds the editor from the exact intent the project screen started.
        val activity = Robolectric.buildActivity(StringEditorActivity::class.java, shadowOf(project).nextStartedActivity).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvStrings)
        val count = activity.findViewById<TextView>(R.id.tvCount)
        idleUntil { rv.adapter!!.itemCount == 10 }
        fun names() = rv.rows().map { it.findViewById<TextView>(R.id.tvName).text.toString().substringBefore("  ·") }
        // Expected row order. colors and notes each appear twice, once per item.
        assertEquals(listOf("app_name", "greeting", "cafe", "long_text", "placeholder", "ellipsis", "colors", "colors", "notes", "notes"), names())
        assertEquals("已翻译 0 / 10 条", count.text.toString())

        val search = activity.findViewById<EditText>(R.id.etSearch)
        // Surrounding spaces and letter case are expected not to matter in search.
        search.setText(" CAFÉ ")
        assertEquals(listOf("cafe"), names())
        rv.rows()[0].findViewById<EditText>(R.id.etTranslation).setText("咖啡")
        // The count updates on each keystroke through onEdited.
        assertEquals("已翻译 1 / 10 条", count.text.toString())
        search.setText("")
        activity.findViewById<CheckBox>(R.id.cbUntranslated).performClick()
        // The untranslated filter leaves 9 of the 10 rows.
        assertEquals(9, rv.adapter!!.itemCount)
        val edit = rv.rows()[0].findViewById<EditText>(R.id.etTranslation)
        edit.setText("样本")
        // Clearing the field removes the translation again, so the count goes back to 1.
        edit.setText("")
        assertEquals("已翻译 1 / 10 条", count.text.toString())

        shadowOf(activity).clickMenuItem(R.id.menu_save)
        assertTrue(activity.isFinishing)
        // Only the non-empty translation is saved.
        assertEquals(mapOf("cafe" to "咖啡"), ProjectStore(app()).loadTranslations(p.id))
    }

    @Test
    fun closingWhileLoadingShowsNoError() {
        val intent = Intent(app(), StringEditorActivity::class.java).putExtra("id", importSample().id)
        // Uses create only, so the load starts. After destroy and settle, the loading dialog must
        // still be the latest one, meaning no error dialog appeared.
        val controller = Robolectric.buildActivity(StringEditorActivity::class.java, intent).create()
        val loading = latestDialog()
        controller.destroy().settle()
        assertSame(loading, latestDialog())
    }
}
