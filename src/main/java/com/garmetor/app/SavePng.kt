/*
 * Saves a bitmap as a PNG named with the current millisecond timestamp and returns whether the
 * save succeeded. On Android 10 and later it inserts a pending MediaStore entry, writes through
 * the content resolver and then clears the pending flag. Older versions write a plain file in the
 * public Pictures folder, or an app-specific folder if that cannot be created, and ask the media
 * scanner to index it. Any thrown exception is logged and becomes false.
 */
package com.garmetor.app

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Simpan PNG ke direktori publik Pictures/GarmeTor.
 * Android 10+ menulis lewat MediaStore; versi lebih lama lewat File + rescan galeri.
 */
internal fun MainActivity.savePngFile(bmp: Bitmap): Boolean {
    return runCatching {
        val fileName = "garmetor_${System.currentTimeMillis()}.png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GarmeTor")
                // IS_PENDING 1 hides the entry from other apps until the update below sets it back
                // to 0 after the bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            ) ?: return@runCatching false
            contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            } ?: return@runCatching false
            // Clearing first makes the update change only IS_PENDING, not the name, type or path
            // again.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
            true
        } else {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "GarmeTor"
            )
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("GarmeTor", "mkdir gagal: ${dir.absolutePath}")
                    // fallback: simpan di folder app-specific
                    val fallback = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir, "GarmeTor")
                    if (!fallback.exists() && !fallback.mkdirs()) return@runCatching false
                    val out = File(fallback, fileName)
                    FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    MediaScannerConnection.scanFile(this, arrayOf(out.absolutePath), arrayOf("image/png"), null)
                    return@runCatching true
                }
            }
            val out = File(dir, fileName)
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MediaScannerConnection.scanFile(this, arrayOf(out.absolutePath), arrayOf("image/png"), null)
            true
        }
    }.onFailure {
        // getOrDefault maps every caught exception to false, so callers only see the Boolean.
        Log.e("GarmeTor", "savePng gagal", it)
    }.getOrDefault(false)
}
