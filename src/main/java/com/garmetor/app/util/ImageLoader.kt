package com.garmetor.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageLoader {

    /**
     * Baca foto dari galeri atau kamera jadi Bitmap, di luar main thread.
     * Null kalau URI tidak bisa dibuka atau isinya bukan gambar.
     */
    suspend fun load(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        // Any exception from opening or decoding also becomes null, so callers handle a single
        // failure value.
        runCatching {
            // openInputStream can return null, and decodeStream gives null for non-image data; use
            // closes the stream even if decoding throws.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
