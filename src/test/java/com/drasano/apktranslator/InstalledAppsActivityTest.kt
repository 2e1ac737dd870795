/*
 * Robolectric checks for InstalledAppsActivity. install registers fake packages with the shadow
 * package manager, each with its APK path set to SAMPLE_APK. The first check taps rows found by
 * label. A plain app should import at once. An app with split paths should first show a "提示"
 * dialog, and its positive button should continue the import. The second check destroys the screen
 * during an import and expects no toast.
 */
package com.drasano.apktranslator

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasano.apktranslator.core.ProjectStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InstalledAppsActivityTest {

    /**
     * A non-null splits array marks the package as split; null marks a single whole APK.
     */
    private fun install(pkg: String, label: String, splits: Array<String>?) {
        val ai = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            sourceDir = SAMPLE_APK.absolutePath
            splitSourceDirs = splits
        }
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    }

    @Test
    fun listsInstalledAppsByLabelAndTapImports() {
        install("com.example.whole", "Alpha Whole", null)
        install("com.example.split", "Beta Split", arrayOf(SAMPLE_APK.absolutePath))
        val activity = Robolectric.buildActivity(InstalledAppsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvApps)
        // The list fills asynchronously, so the test waits for both rows before it looks for them.
        idleUntil { rv.adapter!!.itemCount >= 2 }
        fun row(label: String) = rv.rows().first { it.findViewById<TextView>(android.R.id.text1).text == label }

        row("Alpha Whole").performClick()
        // The expected label is the one read from the APK file, "Sample Notes", not the installed
        // label "Alpha Whole".
        assertEquals("Sample Notes", ProjectStore(app()).get(openedProjectId(activity))!!.appLabel)

        row("Beta Split").performClick()
        assertEquals("提示", latestDialog()!!.titleText())
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second project appears only after the dialog is confirmed.
        idleUntil { ProjectStore(app()).list().size == 2 }
    }

    @Test
    fun closingWhileImportingShowsNoFailure() {
        install("com.example.whole", "Alpha Whole", null)
        val controller = Robolectric.buildActivity(InstalledAppsActivity::class.java).setup()
        val rv = controller.get().findViewById<RecyclerView>(R.id.rvApps)
        idleUntil { rv.adapter!!.itemCount >= 1 }
        rv.rows().first { it.findViewById<TextView>(android.R.id.text1).text == "Alpha Whole" }.performClick()
        // The activity is torn down right after the tap, and settle lets the pending import finish
        // against a destroyed screen. No toast may come of it.
        controller.pause().stop().destroy().settle()
        assertEquals(null, ShadowToast.getLatestToast())
    }
}
