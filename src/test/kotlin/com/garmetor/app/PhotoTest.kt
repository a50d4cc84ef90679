/*
 * Robolectric tests of how a photo gets into MainActivity and becomes the dithered preview: from
 * the gallery, from the camera through a FileProvider URI, or not at all when the bytes are no
 * image. They check the preview size, the paper label, and how a paper change or a toggle redraws
 * the preview and persists across a restart.
 */
package com.garmetor.app

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Settings live in one DataStore for the whole run, so each test starts from the defaults.
     */
    @Before fun defaults() = compose.resetSettings()

    @Test
    fun galleryPhotoIsDitheredIntoThePreview() {
        // Scaled to the 58 mm width: 800 → 384, and 600 × 384 / 800 = 288 rows.
        compose.loadPhoto(800, 600)
        val r = compose.activity.result!!
        assertEquals(384, r.width)
        assertEquals(288, r.height)
        // The label shows the paper, its dots and a length; 288 rows at 8 dots per mm is 36 mm.
        compose.onNodeWithText("58mm · 384 dot · ±36mm").assertExists()
    }

    @Test
    fun unreadablePhotoGivesAToast() {
        // ImageLoader returns null for bytes that BitmapFactory cannot decode.
        compose.pickFromGallery("bukan foto".toByteArray())
        assertEquals("Gagal membaca foto", awaitToast())
        // A failed load leaves both the source and the preview empty.
        assertNull(compose.activity.source)
        assertNull(compose.activity.result)
    }

    @Test
    fun cameraPhotoComesBackThroughTheFileProvider() {
        // FileProvider keeps its paths per authority for the whole run; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        compose.onNodeWithText("Ambil Foto dari Kamera").performScrollTo().performClick()
        // The camera press must start an image-capture intent whose output URI goes through the
        // app's FileProvider.
        val started = shadowOf(compose.activity as Activity).nextStartedActivityForResult
        val camera = started.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.garmetor.app.fileprovider", uri.authority)
        // Acts as the camera app: writes a 300 x 450 JPEG into the given URI, then reports OK with
        // no data.
        compose.activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg(300, 450)) }
        compose.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, null)
        compose.waitUntil(10_000) { compose.activity.result != null }
        // 300 → 384 wide, and 450 × 384 / 300 = 576 rows.
        assertEquals(384, compose.activity.result!!.width)
        assertEquals(576, compose.activity.result!!.height)
    }

    @Test
    fun styleChangesRemakeThePreviewAndSurviveARestart() {
        compose.loadPhoto(400, 200, Color.WHITE)
        // An all-white 400 x 200 photo on 80 mm paper becomes 576 x 288, so the label again reads
        // ±36mm.
        compose.onNodeWithText("80mm · 576 dot").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.activity.result?.width == 576 }
        compose.onNodeWithText("80mm · 576 dot · ±36mm").assertExists()

        // The first toggleable is negative. White turns black, so pixel (0, 0) of the preview is
        // the check.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.activity.result?.preview?.getPixel(0, 0) == Color.BLACK }

        compose.activityRule.scenario.recreate()
        // Runs the work posted during the restart before waiting for the reloaded settings.
        ShadowLooper.idleMainLooper()
        compose.waitUntil(5_000) { compose.activity.settings.paperDots == 576 && compose.activity.settings.negative }
    }
}
