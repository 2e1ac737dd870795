package com.drasano.apktranslator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.drasano.apktranslator.core.ApkAnalyzer
import com.drasano.apktranslator.core.Project
import com.drasano.apktranslator.core.ProjectStore
import java.io.File
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The sample app that build-res.sh makes with aapt: default, ja, de (one later string) and zh-rTW strings, an array, plurals. */
val SAMPLE_APK = File("target/samples/sample.apk")

fun app() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs main-looper work until [done] holds; the coroutines' IO work runs on its own threads meanwhile. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
}

/** After the activity is destroyed, as a rotation or closing does, waits until its coroutines have ended. */
fun ActivityController<out AppCompatActivity>.settle() = idleUntil { get().lifecycleScope.coroutineContext.job.isCompleted }

/** Imports the sample as MainActivity does: a copy, ApkAnalyzer, ProjectStore.newProject. */
fun importSample(): Project {
    val copy = File(app().cacheDir, "import_sample.apk")
    SAMPLE_APK.copyTo(copy, overwrite = true)
    return ProjectStore(app()).newProject(copy, ApkAnalyzer.analyze(app(), copy), "zh-CN" to "简体中文")
}

/** Waits for [activity] to start ProjectActivity and returns the project id it was given. */
fun openedProjectId(activity: Activity): String {
    var started: Intent? = null
    idleUntil {
        started = shadowOf(activity).nextStartedActivity
        started?.component?.className == ProjectActivity::class.java.name
    }
    return started!!.getStringExtra("id")!!
}

fun openProject(p: Project): ProjectActivity =
    Robolectric.buildActivity(ProjectActivity::class.java, Intent(app(), ProjectActivity::class.java).putExtra("id", p.id)).setup().get()

fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

fun AlertDialog.titleText() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun AlertDialog.messageText() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Lays the list out and returns the row views it shows. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 720, 5000)
    return (0 until childCount).map { getChildAt(it) }
}
