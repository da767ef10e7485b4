/*
 * Drives the tasbih screen under Robolectric with native graphics, so real pixels can be read
 * back. The test taps the ring nine times, then reopens the activity to check that the count
 * survives. It then switches the target to 33, takes two taps back, finishes the round and resets,
 * checking the Arabic-Indic digits, texts and toasts shown at each step. quarterMark renders the
 * ring into a bitmap and samples one pixel, so the arc's progress is judged by comparing colour
 * with the accent attribute.
 */
package com.ralvovia.video

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasbihTest {
    /**
     * Each call builds a fresh activity instance, so a count seen after reopening must have been
     * stored outside the activity.
     */
    private fun open() = Robolectric.buildActivity(TasbihActivity::class.java).setup().get()
    /**
     * first() throws when no TextView's text matches exactly, so a missing value fails the test
     * right here.
     */
    private fun Activity.exact(s: String) = window.decorView.findViewsOf<TextView>().first { it.text.toString() == s }
    private fun Activity.ring() = findViewById<TasbihRingView>(R.id.tasbih_circle)

    /** The ring's colour at three o'clock, where the arc reaches once a quarter is filled. */
    private fun Activity.quarterMark(): Int {
        // Runs main-looper work posted within 400 ms before drawing, so delayed redraws land
        // first.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        val r = ring()
        val bmp = Bitmap.createBitmap(r.width, r.height, Bitmap.Config.ARGB_8888)
        r.draw(Canvas(bmp))
        val size = minOf(r.width, r.height)
        // Samples 6% of the side in from the right edge of the centred square, at mid-height; e.g.
        // 1000×800 gives size 800 and the pixel (852, 400).
        return bmp.getPixel((r.width + size) / 2 - (size * 0.06f).toInt(), r.height / 2)
    }

    @Test fun tapsCountPersistAndPillsMinusAndResetRepaint() {
        var screen = open()
        repeat(9) { screen.ring().performClick() }
        assertNotNull(screen.exact("٩"))
        assertNotNull(screen.window.decorView.textStarting("الهدف ١٠٠"))
        assertNotNull(screen.window.decorView.textStarting("قال رسول الله ﷺ: «من قال سبحان الله"))
        screen = open()
        assertNotNull(screen.exact("٩"))
        val accent = Themes.color(screen, R.attr.cAccent)
        val before = screen.quarterMark()
        screen.exact("٣٣").performClick()                 // 9 of 33 passes a quarter, 9 of 100 did not
        assertNotNull(screen.window.decorView.textStarting("الهدف ٣٣"))
        assertEquals(accent, screen.quarterMark())
        // Proves the accent appeared only after the switch to 33.
        assertNotEquals(accent, before)
        repeat(2) { screen.tap("−١") }
        assertNotNull(screen.exact("٧"))
        assertNotEquals(accent, screen.quarterMark())      // 7 of 33 stays under a quarter
        // 7 plus 26 taps reaches exactly 33, which triggers the completion toast.
        repeat(26) { screen.ring().performClick() }
        assertEquals("تمت ٣٣ ✓", ShadowToast.getTextOfLatestToast())
        assertNotNull(screen.window.decorView.textStarting("خلصت ١ دورة من ٣٣"))
        screen.tap("تصفير")
        assertEquals("اتصفّر", ShadowToast.getTextOfLatestToast())
        assertNotNull(screen.exact("٠"))
    }
}
