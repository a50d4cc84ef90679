/*
 * Robolectric tests of the first screen of MainActivity and of stored settings reaching it. A save
 * through AppPrefs must show up in activity.settings without any action on the screen.
 */
package com.garmetor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.util.DitherEngine
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheEmptyScreen() {
        // The empty screen shows the app title and both photo sources.
        compose.onNodeWithText("GarmeTor").assertExists()
        compose.onNodeWithText("Ambil Foto dari Kamera").assertExists()
        compose.onNodeWithText("Pilih dari Galeri").assertExists()
    }

    @Test
    fun storedSettingsFlowBackIntoTheActivity() {
        val stored = AppPrefs.Settings(paperDots = 576, mode = DitherEngine.Mode.BAYER, copies = 3)
        runBlocking { AppPrefs.save(compose.activity, stored) }
        // The collector picks up the stored value on its own; it waits up to 5 s for every field
        // to match.
        compose.waitUntil(5_000) { compose.activity.settings == stored }
    }
}
