/*
 * Robolectric test of saving the preview as a PNG through MediaStore. It checks the insert values
 * and the pending flag, and that the written bytes decode to exactly the preview bitmap.
 */
package com.garmetor.app

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavePngTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun previewIsSavedAsPngInPicturesGarmeTor() {
        compose.resetSettings()
        compose.loadPhoto(640, 480)
        // The shadow resolver records every insert and update, and writes to the output stream
        // registered for a URI.
        val resolver = shadowOf(compose.activity.contentResolver)
        val png = ByteArrayOutputStream()
        // With no MediaStore provider the shadow numbers a test's inserts from 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)

        compose.onNodeWithText("Simpan sebagai PNG").performScrollTo().performClick()
        // The toast is the sign that the write and the update have finished.
        assertEquals("Tersimpan di Galeri → Pictures/GarmeTor", awaitToast())

        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        val values = insert.contentValues
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("garmetor_\\d+\\.png")))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/GarmeTor", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The row is inserted pending and then updated to IS_PENDING 0, so the gallery only lists
        // it once the PNG is complete.
        assertEquals(1, values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

        val saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        // sameAs compares size, config and every pixel, so the PNG is lossless against the
        // preview.
        assertTrue(saved.sameAs(compose.activity.result!!.preview))
    }
}
