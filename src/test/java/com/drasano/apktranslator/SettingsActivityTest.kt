/*
 * Checks that SettingsActivity stores the engine choice and the Baidu account where
 * Translators.engine reads them, and that a reopened screen shows the saved state. saveSettings is
 * shared with the other tests so they can switch engines through the real screen.
 */
package com.drasano.apktranslator

import android.content.Context
import android.widget.EditText
import android.widget.Spinner
import com.drasano.apktranslator.core.BaiduEngine
import com.drasano.apktranslator.core.GoogleFreeEngine
import com.drasano.apktranslator.core.Translators
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Fills in the settings screen and presses save, as a user does. */
fun saveSettings(engine: Int, appid: String, key: String) {
    val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    // engine is a spinner position: 0 for Google and 1 for Baidu, following the list order in
    // SettingsActivity.
    activity.findViewById<Spinner>(R.id.spinnerEngine).setSelection(engine)
    activity.findViewById<EditText>(R.id.etBaiduAppid).setText(appid)
    activity.findViewById<EditText>(R.id.etBaiduKey).setText(key)
    activity.findViewById<android.view.View>(R.id.btnSave).performClick()
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val prefs = app().getSharedPreferences("settings", Context.MODE_PRIVATE)

    @Test
    fun savesEngineAndBaiduAccountThatTranslatorsRead() {
        // With nothing saved yet, the same GoogleFreeEngine object is expected.
        assertSame(GoogleFreeEngine, Translators.engine(prefs))
        // The APPID is typed with surrounding spaces and expected back trimmed.
        saveSettings(1, " 2026 ", "secret")
        assertEquals("baidu", Translators.engine(prefs).id)
        assertEquals("2026", prefs.getString(Translators.PREF_BAIDU_APPID, null))
        // A new instance should preselect Baidu and refill the key from the preferences.
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(1, reopened.findViewById<Spinner>(R.id.spinnerEngine).selectedItemPosition)
        assertEquals("secret", reopened.findViewById<EditText>(R.id.etBaiduKey).text.toString())
        // Saving position 0 switches back to Google, even with the account fields emptied.
        saveSettings(0, "", "")
        assertSame(GoogleFreeEngine, Translators.engine(prefs))
    }
}
