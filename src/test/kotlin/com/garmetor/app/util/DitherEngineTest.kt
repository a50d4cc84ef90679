/*
 * Robolectric tests of DitherEngine.process on plain gray, drawn and tall bitmaps. They count
 * black dots in the packed raster for each mode and tone setting, check the bit order and row
 * stride, and check the height cap with its width scaled to match.
 */
package com.garmetor.app.util

import android.graphics.Bitmap
import android.graphics.Color
import com.garmetor.app.util.DitherEngine.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DitherEngineTest {
    /**
     * A 64 x 64 square, scaled to the 58 mm width of 384, gives 384 x 384 dots.
     */
    private val dots = 384 * 384

    private fun gray(level: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.rgb(level, level, level)) }

    /**
     * Counts the set bits in the raster; a set bit is a black dot.
     */
    private fun DitherEngine.Result.blackDots() = raster.sumOf { Integer.bitCount(it.toInt() and 0xFF) }

    @Test
    fun eachModeMakesItsOwnPattern() {
        // Runs the same gray-100 square through every mode on 58 mm paper.
        val out = Mode.entries.associateWith { DitherEngine.process(gray(100), it, DitherEngine.PAPER_58) }
        // Plain threshold turns the gray-100 square entirely black.
        assertEquals(dots, out.getValue(Mode.THRESHOLD).blackDots())
        // Bayer thresholds 112..240 lie above 100: 9 of every 16 dots are black.
        assertEquals(dots * 9 / 16, out.getValue(Mode.BAYER).blackDots())
        // Error diffusion keeps the tone, (255 - 100) / 255 black, with each kernel's own pattern.
        assertEquals(0.61, out.getValue(Mode.FLOYD).blackDots().toDouble() / dots, 0.02)
        assertEquals(0.61, out.getValue(Mode.JARVIS).blackDots().toDouble() / dots, 0.02)
        assertFalse(out.getValue(Mode.FLOYD).raster.contentEquals(out.getValue(Mode.JARVIS).raster))
    }

    @Test
    fun contrastBrightnessAndNegativeShiftTheTone() {
        // Contrast 200 pulls 100 down to 72: Bayer thresholds 80..240 make 11 of 16 black.
        assertEquals(dots * 11 / 16, DitherEngine.process(gray(100), Mode.BAYER, 384, contrast = 200).blackDots())
        // Raising brightness by 100 lifts the gray above the threshold, so no dot stays black.
        assertEquals(0, DitherEngine.process(gray(100), Mode.THRESHOLD, 384, brightness = 100).blackDots())
        val negative = DitherEngine.process(gray(100), Mode.THRESHOLD, 384, negative = true)
        assertEquals(0, negative.blackDots())
        // With negative, the gray-100 square comes out all white, in the preview as well as the
        // raster.
        assertEquals(Color.WHITE, negative.preview.getPixel(10, 10))
    }

    @Test
    fun rasterIsMsbLeftAndTheSourceStaysUsable() {
        val drawn = Bitmap.createBitmap(576, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.BLACK)
            setPixel(9, 1, Color.BLACK)
        }
        // A decoded photo is immutable, and one already 576 wide is not scaled.
        val source = drawn.copy(Bitmap.Config.ARGB_8888, false)
        val r = DitherEngine.process(source, Mode.THRESHOLD, DitherEngine.PAPER_80)
        // 576 dots / 8 = 72 bytes per row.
        assertEquals(72, r.bytesPerRow)
        // Pixel 0 is the top bit of the first byte: 0x80.
        assertEquals(0x80.toByte(), r.raster[0])
        // Row 1 starts at byte 72, and pixel 9 is bit 1 from the left of its second byte: 0x40.
        assertEquals(0x40.toByte(), r.raster[72 + 1])
        assertEquals(2, r.blackDots())
        // process must not recycle the caller's bitmap.
        assertFalse(source.isRecycled)
    }

    @Test
    fun tallPhotoKeepsItsShapeUnderTheHeightCap() {
        // 300 x 3000 would be 384 x 3840 on 58 mm: the height stops at 2048 and the width follows it.
        val r = DitherEngine.process(Bitmap.createBitmap(300, 3000, Bitmap.Config.ARGB_8888), Mode.THRESHOLD, DitherEngine.PAPER_58)
        assertEquals(2048, r.height)
        // 300 × 2048 / 3000 = 204.8, cut down to 204.
        assertEquals(204, r.width)
        // 204 / 8 = 25.5, rounded up to 26 bytes.
        assertEquals(26, r.bytesPerRow)
    }
}
