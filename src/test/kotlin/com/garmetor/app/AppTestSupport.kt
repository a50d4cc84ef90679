package com.garmetor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.garmetor.app.data.AppPrefs
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Type of the rule each UI test class gets from createAndroidComposeRule<MainActivity>().
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** A one-colour JPEG photo, as the gallery or camera app would hand it over. */
fun jpeg(width: Int, height: Int, color: Int = Color.GRAY): ByteArray {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** Settings are kept by one DataStore for the whole run: each test starts from the defaults. */
fun AppRule.resetSettings() {
    runBlocking { AppPrefs.save(activity, AppPrefs.Settings()) }
    // save can return before the activity's collector sees the new value, so a test starting at
    // once could read stale settings.
    waitUntil(5_000) { activity.settings == AppPrefs.Settings() }
}

/** Presses "Pilih dari Galeri" and answers the picker with a file holding [bytes]. */
fun AppRule.pickFromGallery(bytes: ByteArray) {
    // nanoTime gives every pick its own file, so a second pick in one test never overwrites the
    // first file.
    val file = File(activity.cacheDir, "galeri_${System.nanoTime()}.jpg").apply { writeBytes(bytes) }
    onNodeWithText("Pilih dari Galeri").performScrollTo().performClick()
    // Robolectric records the picker launch instead of running it, so the result is dispatched by
    // hand with its request code.
    val picker = shadowOf(activity as Activity).nextStartedActivityForResult
    activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Loads a gallery photo and waits for its dithered preview. */
fun AppRule.loadPhoto(width: Int = 640, height: Int = 480, color: Int = Color.GRAY) {
    pickFromGallery(jpeg(width, height, color))
    // result is set only after decoding and dithering off the main thread, which is why the wait
    // is longer here.
    waitUntil(10_000) { activity.result != null }
}

/**
 * The latest toast, waiting up to 5 s for one: work on another thread posts back to the main
 * looper, which waitUntil leaves unrun while Compose has nothing to draw.
 */
fun awaitToast(): String? {
    // 500 tries of 10 ms make the 5 s limit.
    repeat(500) {
        ShadowToast.getTextOfLatestToast()?.let { return it }
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
    return ShadowToast.getTextOfLatestToast()
}

/** Reads [count] bytes from the printer's end of a connection on another thread, as a printer would. */
fun receive(printerEnd: InputStream, count: Int): Future<ByteArray> =
    Executors.newSingleThreadExecutor().submit<ByteArray> {
        // readFully blocks until count bytes arrive and throws EOFException on a shorter stream,
        // which surfaces through the Future.
        ByteArray(count).also { DataInputStream(printerEnd).readFully(it) }
    }
