/*
 * Robolectric tests, with native graphics, of the recording path. RecordingFrames must pick the
 * ayah for a time and draw only the title or reciter lines that are switched on. YuvToBitmap must
 * turn a semi-planar frame into the expected colours, and Coverer must crop as ClipFrames.cover
 * does and paint black when there is no frame. The studio's record button must wait for a new
 * range and for audio, refuse a reciter without ayah timing, and finish a recording of the bundled
 * surah.
 */
package com.ralvovia.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordTest {
    private val base = AyahCache.base
    @After fun restore() { AyahCache.base = base }

    /**
     * Reads every pixel, row by row, for whole-bitmap comparison.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    /**
     * Counts the rows in a height band that hold any pixel with red above 200, the sign of light
     * text. For example, 0.05 to 0.2 of 640 covers rows 32 to 127.
     */
    private fun Bitmap.lightRows(from: Float, to: Float) =
        ((height * from).toInt() until (height * to).toInt()).count { y -> (0 until width).any { Color.red(getPixel(it, y)) > 200 } }

    @Test fun eachFrameShowsTheAyahPlayingAtItsTimeAndOnlyTheChosenLines() {
        val texts = listOf("أولى", "ثانية", "ثالثة")
        val starts = intArrayOf(0, 1000, 2500)
        val frames = RecordingFrames(360, 640, 30, false, true, "سورة الضحى", "القارئ", texts, starts)
        // Each time maps to the last ayah whose start is at or before it. 999 ms is still the
        // first ayah, 1000 ms is the second, and any time after 2500 ms stays on the third.
        assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(0L, 999L, 1000L, 2499L, 2500L, 60000L).map { frames.indexAt(it) })
        val bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        // At 1200 ms the second ayah is drawn. As the checks below show, the two booleans switch
        // the title line and the reciter line.
        frames.draw(Canvas(bmp), 1200)
        assertEquals(0, bmp.lightRows(0.05f, 0.2f))            // title off
        assertTrue(bmp.lightRows(0.4f, 0.52f) > 0)             // ayah near 46 %
        assertTrue(bmp.lightRows(0.9f, 0.98f) > 0)             // reciter near 94 %
        val titled = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        RecordingFrames(360, 640, 30, true, false, "سورة الضحى", "القارئ", texts, starts).draw(Canvas(titled), 1200)
        assertTrue(titled.lightRows(0.05f, 0.2f) > 0)
        assertEquals(0, titled.lightRows(0.9f, 0.98f))
    }

    @Test fun aSemiPlanarYuvFrameConvertsToItsColours() {
        // 4x2: the left 2x2 block is white (Y 235), the right one pure red (Y 81, U 90, V 240); U and V interleaved.
        val y = ByteBuffer.wrap(byteArrayOf(-21, -21, 81, 81, -21, -21, 81, 81))
        // With pixel stride 2, U is read at offsets 0 and 2 of uv and V at offsets 0 and 2 of v,
        // giving the pairs (128, 128) and (90, 240).
        val uv = ByteBuffer.wrap(byteArrayOf(-128, -128, 90, -16))
        val v = ByteBuffer.wrap(byteArrayOf(-128, -128, -16))
        // The arguments are width 4 and height 2, then the row and pixel strides: Y (4, 1), U (4,
        // 2) and V (4, 2).
        val bmp = YuvToBitmap.convert(y, uv, v, 4, 2, 4, 1, 4, 2, 4, 2)
        val px = bmp.pixels()
        // Y 235 gives 219 × 1192 = 261048, and with 512 added and shifted right by 10 that is 255
        // for all three channels.
        assertEquals(Color.WHITE, px[0])
        val red = px[3]
        // Y 81 gives 77480. R comes to (77480 + 1634 × 112 + 512) >> 10 = 254, while G and B fall
        // below zero and clamp to 0.
        assertTrue(Color.red(red) > 245 && Color.green(red) < 10 && Color.blue(red) < 10)
        // Pixel 2 (row 0) and pixel 7 (row 1) share Y 81 and the same chroma pair, so they match.
        assertEquals(px[2], px[7])
    }

    @Test fun theCovererCropsLikeTheClipsCoverAndPaintsBlackWithoutAFrame() {
        // 50x100 in three bands; cover-fitting into 100x100 keeps only the red middle half.
        val src = Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888)
        Canvas(src).apply { drawColor(Color.GREEN); clipRect(0, 25, 50, 75); drawColor(Color.RED) }
        val out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Covering 100x100 scales the 50x100 source to 100x200 and crops 50 rows at the top and
        // bottom. The red rows 25 to 74 become 50 to 149, which fill the output.
        Coverer(100, 100).draw(Canvas(out), src)
        assertEquals(Color.RED, out.getPixel(0, 2))
        assertEquals(Color.RED, out.getPixel(99, 97))
        assertArrayEquals(ClipFrames.Companion(null).cover(src, 100, 100).pixels(), out.pixels())
        // Drawing with no frame over the red output must turn its centre black.
        Coverer(100, 100).draw(Canvas(out), null)
        assertEquals(Color.BLACK, out.getPixel(50, 50))
    }

    @Test fun theRecordButtonWaitsForANewRangeAndForAudio() {
        AyahCache.base = "http://127.0.0.1:9/"
        val s = studio()
        s.findViewById<EditText>(R.id.from_ayah).setText("3")
        // The first tap after the start ayah changes only takes up the new range and asks for
        // another tap. The second tap reports that audio is still being prepared.
        s.findViewById<android.view.View>(R.id.btn_record).performClick()
        assertEquals("جبت المدى الجديد — دوس سجّل تاني بعد ثانية", ShadowToast.getTextOfLatestToast())
        s.findViewById<android.view.View>(R.id.btn_record).performClick()
        assertEquals("بنجهّز الصوت… استنى ثانية", ShadowToast.getTextOfLatestToast())
        // A reciter with no ayah timing is refused, with the message asking for a surah first.
        val refused = studio("extra_surah" to 1, "extra_reciter" to "alafasy_surah")
        refused.findViewById<android.view.View>(R.id.btn_record).performClick()
        assertEquals("اختار سورة الأول", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theBundledSurahsAudioReachesTheRecorder() {
        val s = studio()
        val player = s.audio()
        val deadline = System.currentTimeMillis() + 30000
        // Waits up to 30 s for the player to learn the bundled audio's duration, idling the main
        // looper as it goes.
        while (player.duration <= 0 && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle(10) }
        val record = s.findViewById<android.view.View>(R.id.btn_record)
        record.performClick()
        assertEquals("بيسجّل…", s.textOf(R.id.status))
        // Recording disables the button. It is polled until enabled again under the same deadline,
        // and the status must then not report missing audio.
        while (!record.isEnabled && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle(10) }
        assertTrue(record.isEnabled)
        assertFalse(s.textOf(R.id.status), s.textOf(R.id.status).contains("مفيش صوت متجهّز"))
    }
}
