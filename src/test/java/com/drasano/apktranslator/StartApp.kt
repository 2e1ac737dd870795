/*
 * Launches MainActivity from the launcher intent on a fixed 360×640dp xhdpi screen and draws its
 * window into a PNG.
 */
package com.drasano.apktranslator

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Android's launcher intent opens MainActivity under Robolectric, and
 * its first screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The window should have its final size and layout before it is drawn.
        idle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's full size. NATIVE graphics mode makes the draw produce
        // real pixels.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory of the test run.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.componentName.className}; its screen: target/start.png")
    }
}
