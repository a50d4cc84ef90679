/*
 * Turns an Android Bitmap into a 1-bit raster for a thermal printer and wraps it in ESC/POS bytes.
 * process scales the image to the paper width in dots and converts it to adjusted grayscale. It
 * then passes that float array, an empty raster and a preview bitmap to the chosen dithering
 * routine, which sets a raster bit and paints a preview pixel for each dot. buildEscPosBytes takes
 * the returned Result and puts a GS v 0 header, sized from its bytesPerRow and height, in front of
 * the raster.
 */
package com.garmetor.app.util

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

object DitherEngine {

    /**
     * label and desc are display text only; process picks the routine from the constant itself.
     */
    enum class Mode(val label: String, val desc: String) {
        FLOYD("Floyd", "Halus, gradasi natural (recommended)"),
        JARVIS("Jarvis", "Lebih halus dari Floyd, titik rapat"),
        BAYER("Bayer", "Pola kotak-kotak retro"),
        THRESHOLD("Tebal", "Hitam-putih tegas, tanpa titik"),
    }

    /** Lebar cetak kertas 58mm dalam dot. */
    const val PAPER_58 = 384
    /** Lebar cetak kertas 80mm dalam dot. */
    const val PAPER_80 = 576

    /**
     * Keeps the height small enough to fit the two height bytes of the GS v 0 header.
     */
    private const val MAX_H = 2048 // batas tinggi maksimum (dot)

    /**
     * Proses satu Bitmap jadi data raster hitam-putih siap cetak + gambar preview.
     * @param paperDots lebar kertas dalam dot: [PAPER_58] atau [PAPER_80]
     */
    fun process(
        source: Bitmap,
        mode: Mode,
        paperDots: Int,
        contrast: Int = 100,
        brightness: Int = 0,
        negative: Boolean = false,
    ): Result {
        // Hitung tinggi baru proporsional tanpa distorsi
        // At the MAX_H cap the width shrinks with the height, so the shape still holds.
        val newHeight = (source.height.toLong() * paperDots / source.width).toInt().coerceIn(1, MAX_H)
        // Width stays at paperDots unless the height was clamped, in which case it is worked out
        // again from the source ratio. Example: a 100x1000 source on 384 dots gives 3840, clamped
        // to 2048, so the width becomes 100*2048/1000 = 204.
        val scaledW = if (source.width == 0) 1 else if (newHeight < MAX_H) paperDots
            else (source.width.toLong() * MAX_H / source.height).toInt().coerceIn(1, paperDots)
        val scaled = Bitmap.createScaledBitmap(source, scaledW, newHeight, true)

        val pixels = IntArray(scaledW * newHeight)
        scaled.getPixels(pixels, 0, scaledW, 0, 0, scaledW, newHeight)

        // Konversi ke grayscale + tone adjust
        val gray = FloatArray(pixels.size)
        val factor = contrast / 100f
        for (i in pixels.indices) {
            val c = pixels[i]
            val r = Color.red(c)
            val g = Color.green(c)
            val b = Color.blue(c)
            // Luma uses 0.299/0.587/0.114 weights. Contrast scales the distance from mid-grey 128
            // before brightness is added, so contrast 150 maps 200 to 72*1.5+128 = 236. Negative
            // flips the value after the tone change, and the result is clamped to 0..255.
            var l = r * 0.299f + g * 0.587f + b * 0.114f
            l = (l - 128f) * factor + 128f + brightness
            if (negative) l = 255f - l
            gray[i] = l.coerceIn(0f, 255f)
        }
        // createScaledBitmap hands back the source itself when no scaling is needed.
        if (scaled !== source) scaled.recycle()

        // Rows are padded to whole bytes. A width of 204 gives 26 bytes, and the four unused low
        // bits of the last byte stay 0, which prints white.
        val bytesPerRow = (scaledW + 7) / 8
        val raster = ByteArray(bytesPerRow * newHeight)
        val preview = Bitmap.createBitmap(scaledW, newHeight, Bitmap.Config.ARGB_8888)

        when (mode) {
            Mode.THRESHOLD -> threshold(gray, scaledW, newHeight, raster, preview)
            Mode.BAYER -> bayer(gray, scaledW, newHeight, raster, preview)
            Mode.FLOYD -> floydSteinberg(gray, scaledW, newHeight, raster, preview)
            Mode.JARVIS -> jarvis(gray, scaledW, newHeight, raster, preview)
        }

        return Result(scaledW, newHeight, raster, preview, bytesPerRow)
    }

    /**
     * width and height are the scaled size in dots, raster holds bytesPerRow*height bytes, and
     * preview shows the same dots as black and white pixels.
     */
    class Result(
        val width: Int,
        val height: Int,
        val raster: ByteArray, // 1 bit per pixel, MSB = pixel paling kiri, 1 = hitam
        val preview: Bitmap,
        val bytesPerRow: Int,
    )

    // ---- Implementasi mode ----

    private fun setBit(raster: ByteArray, bytesPerRow: Int, x: Int, y: Int) {
        /**
         * Bits are only ever set, so the raster must start all zero, as it does when process
         * creates it. Example: x = 10 falls in byte 1 with mask 1 shl 5.
         */
        val idx = y * bytesPerRow + (x / 8)
        raster[idx] = (raster[idx].toInt() or (1 shl (7 - (x % 8)))).toByte()
    }

    private fun markPreview(preview: Bitmap, x: Int, y: Int, black: Boolean) {
        preview.setPixel(x, y, if (black) Color.BLACK else Color.WHITE)
    }

    private fun threshold(gray: FloatArray, w: Int, h: Int, raster: ByteArray, preview: Bitmap) {
        val bpr = (w + 7) / 8
        var i = 0
        for (y in 0 until h) for (x in 0 until w) {
            // One fixed cut at 128 for every pixel, with no error carried to neighbours.
            val black = gray[i++] < 128f
            if (black) { setBit(raster, bpr, x, y); markPreview(preview, x, y, true) }
            else markPreview(preview, x, y, false)
        }
    }

    private fun bayer(gray: FloatArray, w: Int, h: Int, raster: ByteArray, preview: Bitmap) {
        val matrix = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)
        val bpr = (w + 7) / 8
        var i = 0
        for (y in 0 until h) for (x in 0 until w) {
            // The index is row*4 + column inside a repeating 4x4 tile, and the value is scaled by
            // 16 so thresholds run from 0 to 240. Example: at (1,1) the index is 5, giving 4*16 =
            // 64, so a gray value of 100 stays white.
            val threshold = matrix[(y and 3) shl 2 or (x and 3)] * 16
            val black = gray[i++] < threshold
            if (black) { setBit(raster, bpr, x, y); markPreview(preview, x, y, true) }
            else markPreview(preview, x, y, false)
        }
    }

    private fun floydSteinberg(gray: FloatArray, w: Int, h: Int, raster: ByteArray, preview: Bitmap) {
        val bpr = (w + 7) / 8
        val err = FloatArray(gray.size)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Gathered error is added without clamping, so values can leave 0..255. Error that
                // would pass an edge is dropped. Example: gray 100 prints black, leaving qerr 100,
                // so the right neighbour gains 43.75.
                val oldPixel = gray[row + x] + err[row + x]
                val black = oldPixel < 128f
                val newVal = if (black) 0f else 255f
                val qerr = oldPixel - newVal
                if (black) { setBit(raster, bpr, x, y); markPreview(preview, x, y, true) }
                else markPreview(preview, x, y, false)
                if (x + 1 < w) err[row + x + 1] += qerr * 7f / 16f
                if (y + 1 < h) {
                    // row + w is the next row. Error only goes to pixels not yet visited, so one
                    // forward pass in row order is enough.
                    err[row + w + x] += qerr * 5f / 16f
                    if (x > 0) err[row + w + x - 1] += qerr * 3f / 16f
                    if (x + 1 < w) err[row + w + x + 1] += qerr * 1f / 16f
                }
            }
        }
    }

    private fun jarvis(gray: FloatArray, w: Int, h: Int, raster: ByteArray, preview: Bitmap) {
        // Jarvis-Judice-Ninke: 48 divider, 3 baris spread
        val bpr = (w + 7) / 8
        val err = FloatArray(gray.size)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Twelve neighbours across this row and the next two get weights that sum to 12,
                // 23 and 13 per row, which is 48 in total. Away from the edges, all of the error
                // is passed on.
                val oldPixel = gray[row + x] + err[row + x]
                val black = oldPixel < 128f
                val qerr = oldPixel - if (black) 0f else 255f
                if (black) { setBit(raster, bpr, x, y); markPreview(preview, x, y, true) }
                else markPreview(preview, x, y, false)

                // Baris 0
                if (x + 1 < w) err[row + x + 1] += qerr * 7f / 48f
                if (x + 2 < w) err[row + x + 2] += qerr * 5f / 48f
                // Baris 1
                if (y + 1 < h) {
                    val r1 = row + w
                    if (x > 1) err[r1 + x - 2] += qerr * 3f / 48f
                    if (x > 0) err[r1 + x - 1] += qerr * 5f / 48f
                    err[r1 + x] += qerr * 7f / 48f
                    if (x + 1 < w) err[r1 + x + 1] += qerr * 5f / 48f
                    if (x + 2 < w) err[r1 + x + 2] += qerr * 3f / 48f
                }
                // Baris 2
                if (y + 2 < h) {
                    val r2 = row + w * 2
                    if (x > 1) err[r2 + x - 2] += qerr * 1f / 48f
                    if (x > 0) err[r2 + x - 1] += qerr * 3f / 48f
                    err[r2 + x] += qerr * 5f / 48f
                    if (x + 1 < w) err[r2 + x + 1] += qerr * 3f / 48f
                    if (x + 2 < w) err[r2 + x + 2] += qerr * 1f / 48f
                }
            }
        }
    }

    // ---- Bangun byte ESC/POS (GS v 0) ----

    /**
     * Susun data ESC/POS lengkap: perintah raster + feed + (opsional) auto-cut.
     */
    fun buildEscPosBytes(result: Result, autoCut: Boolean = true, feedLines: Int = 3): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @ init
        out.write(byteArrayOf(0x1B, 0x40))
        // GS v 0 m xL xH yL yH
        val xL = result.bytesPerRow and 0xFF
        val xH = (result.bytesPerRow shr 8) and 0xFF
        val yL = result.height and 0xFF
        val yH = (result.height shr 8) and 0xFF
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, xL.toByte(), xH.toByte(), yL.toByte(), yH.toByte()))
        // The raster follows the header straight away in row order, and its length must equal the
        // width bytes times the height the header declares.
        out.write(result.raster)
        // Feed kertas setelah gambar
        repeat(feedLines) { out.write("\n".toByteArray()) }
        if (autoCut) {
            // GS V 66 3 = partial cut + feed 3
            out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x03))
        }
        return out.toByteArray()
    }
}
