package com.garmetor.app

import android.graphics.Bitmap
import com.garmetor.app.data.AppPrefs
import com.garmetor.app.util.DitherEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-apply dither with current settings to the current source bitmap. */
internal suspend fun MainActivity.reprocessDither(src: Bitmap?, s: AppPrefs.Settings) {
    // A missing source clears the result instead of leaving the previous dithered image on screen.
    if (src == null) {
        result = null; return
    }
    // Dithering runs off the main thread; the result is set back in the caller's context.
    val out = withContext(Dispatchers.Default) {
        DitherEngine.process(
            src,
            s.mode,
            s.paperDots,
            s.contrast,
            s.brightness,
            s.negative
        )
    }
    result = out
}
