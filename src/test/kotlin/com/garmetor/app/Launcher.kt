package com.garmetor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * README's start command: opens the real MainActivity under Robolectric, the app's host here, and
 * writes what its screen shows to target/screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class Launcher {
    @Test
    fun start() {
        // setup runs create, start and resume, so the Compose content is attached.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending layout and the first composition before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The decor view has been laid out at the 360×740 dp qualifier size.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Relative path, resolved against the directory the build runs in.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
