/*
 * Keeps the app's printer, dithering and print options in a Preferences DataStore named "settings"
 * and exposes them as a stream of Settings snapshots. settings() turns each stored snapshot into a
 * Settings, filling in defaults for missing keys. save() writes every field back in one edit. The
 * key strings link the two sides, so renaming one loses its stored value.
 */
package com.garmetor.app.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.preferencesDataStore

import com.garmetor.app.util.DitherEngine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore for this name, and every read and write here goes
 * through it.
 */
private val Context.dataStore by preferencesDataStore(name = "settings")

/** The app's saved settings (Preferences DataStore). */
object AppPrefs {

    // These defaults match the fallbacks in settings(), so an empty store reads back as
    // Settings().
    data class Settings(
        val printerMac: String = "",
        val printerLabel: String = "",
        val paperDots: Int = DitherEngine.PAPER_58,
        val mode: DitherEngine.Mode = DitherEngine.Mode.FLOYD,
        val contrast: Int = 100,
        val brightness: Int = 0,
        val negative: Boolean = false,
        val autoCut: Boolean = true,
        val copies: Int = 1,
        val lastUsbDevice: String = "",
        val lastUsbLabel: String = ""
    )

    // The key strings are the names stored on disk, and K_MODE holds the enum constant's name.
    private val K_PRINTER_MAC = stringKey("printer_mac")
    private val K_PRINTER_LABEL = stringKey("printer_label")
    private val K_PAPER = intKey("paper_dots")
    private val K_MODE = stringKey("dither_mode")
    private val K_CONTRAST = intKey("contrast")
    private val K_BRIGHTNESS = intKey("brightness")
    private val K_NEGATIVE = booleanKey("negative")
    private val K_AUTOCUT = booleanKey("auto_cut")
    private val K_COPIES = intKey("copies")
    private val K_USB_DEV = stringKey("usb_device")
    private val K_USB_LABEL = stringKey("usb_label")

    // Emits a new Settings each time the store changes. copies is clamped to 1..9 on read, so a
    // stored 0 reads as 1 and a stored 12 reads as 9.
    fun settings(context: Context): Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            printerMac = p[K_PRINTER_MAC] ?: "",
            printerLabel = p[K_PRINTER_LABEL] ?: "",
            paperDots = p[K_PAPER] ?: DitherEngine.PAPER_58,
            mode = runCatching {
                // An unknown stored name makes valueOf throw, and runCatching turns that into
                // FLOYD.
                DitherEngine.Mode.valueOf(p[K_MODE] ?: "FLOYD")
            }.getOrDefault(DitherEngine.Mode.FLOYD),
            contrast = p[K_CONTRAST] ?: 100,
            brightness = p[K_BRIGHTNESS] ?: 0,
            negative = p[K_NEGATIVE] ?: false,
            autoCut = p[K_AUTOCUT] ?: true,
            copies = (p[K_COPIES] ?: 1).coerceIn(1, 9),
            lastUsbDevice = p[K_USB_DEV] ?: "",
            lastUsbLabel = p[K_USB_LABEL] ?: ""
        )
    }

    // All fields are written in one atomic edit, and each key is overwritten, so callers must pass
    // a complete Settings.
    suspend fun save(context: Context, s: Settings) {
        context.dataStore.edit { p ->
            p[K_PRINTER_MAC] = s.printerMac
            p[K_PRINTER_LABEL] = s.printerLabel
            p[K_PAPER] = s.paperDots
            p[K_MODE] = s.mode.name
            p[K_CONTRAST] = s.contrast
            p[K_BRIGHTNESS] = s.brightness
            p[K_NEGATIVE] = s.negative
            p[K_AUTOCUT] = s.autoCut
            p[K_COPIES] = s.copies
            p[K_USB_DEV] = s.lastUsbDevice
            p[K_USB_LABEL] = s.lastUsbLabel
        }
    }
}
