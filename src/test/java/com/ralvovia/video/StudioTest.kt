/*
 * Robolectric tests of StudioActivity, plus helpers the other test files share. idle advances the
 * main looper, studio launches the screen with Int or String extras, textOf reads a TextView, and
 * audio reaches the private player field by reflection. The tests check the default view of surah
 * 93, building a WAV track and its timing JSON for a chosen range with faked decoding, and
 * refusing a reciter without ayah timing. A last test adds a picture template and deletes it
 * again.
 */
package com.ralvovia.video

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.AudioServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Only the main looper's clock moves; background threads keep real time, so the tests pair this
 * with Thread.sleep.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun studio(vararg extras: Pair<String, Any>): StudioActivity {
    val i = Intent(RuntimeEnvironment.getApplication(), StudioActivity::class.java)
    // Any value that is not an Int is cast to String, so other types throw ClassCastException.
    extras.forEach { (k, v) -> if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as String) }
    return Robolectric.buildActivity(StudioActivity::class.java, i).setup().get()
}

fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/** The studio's recitation player. */
fun StudioActivity.audio() = StudioActivity::class.java.getDeclaredField("audioPlayer").apply { isAccessible = true }.get(this) as androidx.media3.exoplayer.ExoPlayer

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class StudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = AyahCache.base
    /**
     * Ayah texts of surah 93 from the bundled data; index 0 is the first ayah.
     */
    private val sura93 = QuranData(app.assets).texts(93)
    @After fun restore() { AyahCache.base = base }

    @Test fun theStudioOpensOnSurah93AtItsFirstAyah() {
        val s = studio()
        // The bundled WAV plays through at once under Robolectric, so the player is held at the start.
        s.audio().run { pause(); seekTo(0) }
        idle(200)
        assertEquals(sura93[0], s.textOf(R.id.ayah_text))
        // The counter must read 1 / 11 in Arabic digits.
        assertEquals("١ / ١١", s.textOf(R.id.ayah_counter))
        assertTrue(s.textOf(R.id.surah_title).startsWith("الضحى"))
    }

    @Test fun applyingARangeBuildsTheTrackAndTheTickFollowsThePlayer() {
        val folder = "Abdul_Basit_Murattal_192kbps"
        // Each ayah "decodes" to one second of steady mono sound at 44.1 kHz.
        val second = ByteBuffer.allocate(88200).order(ByteOrder.nativeOrder()).apply { repeat(44100) { putShort(8000) } }.array()
        val cache = AyahCache(app)
        // Registers each cached ayah path with the extractor, so it reports one audio/mpeg track
        // holding that second of data.
        for (a in 1..3) ShadowMediaExtractor.addTrack(DataSource.toDataSource(cache.fileFor(folder, 93, a).absolutePath),
            MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), second)
        // The fake decoder copies its input to its output, so the PCM above reaches the track
        // unchanged.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(4096, 4096) { inp, out -> out.put(inp) })
        AudioServer(ayahFolder(folder, 93, 1..3)).use { server ->
            AyahCache.base = server.base
            val s = studio("extra_surah" to 93, "extra_from" to 1, "extra_to" to 3, "extra_name" to "الضحى")
            val deadline = System.currentTimeMillis() + 15000
            // Polls up to 15 s for the ready status while idling the main looper.
            while (!s.textOf(R.id.status).startsWith("جاهز") && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle(10) }
            assertEquals("جاهز — ٣ آية · عبد الباسط عبد الصمد", s.textOf(R.id.status))
            val wav = File(app.cacheDir, "track").listFiles { f -> f.name.endsWith(".wav") }!!.single()
            // A 44-byte header plus three seconds at 88200 bytes each, as WavWriter lays them out.
            assertEquals(44L + 3 * 88200, wav.length())
            val timings = File(wav.path.replace(".wav", ".json")).readText()
            // Starts and ends are in milliseconds and follow from the one-second ayat.
            assertEquals("{\"starts\":[0,1000,2000],\"ends\":[1000,2000,3000]}", timings)
            idle(100)
            assertEquals(sura93[0], s.textOf(R.id.ayah_text))
            val player = s.audio()
            // 1500 ms lies in the second ayah's window from 1000 to 2000, so the tick must show
            // ayah 2 of 3.
            player.seekTo(1500)
            idle(100)
            assertEquals(sura93[1], s.textOf(R.id.ayah_text))
            assertEquals("٢ / ٣", s.textOf(R.id.ayah_counter))
        }
    }

    @Test fun aReciterWithoutAyahTimingIsRefused() {
        val s = studio("extra_surah" to 1, "extra_reciter" to "alafasy_surah")
        assertTrue(s.textOf(R.id.status).startsWith("القارئ ده مفيش له توقيت آيات"))
        // The refusal leaves the ayah text empty.
        assertEquals("", s.textOf(R.id.ayah_text))
    }

    @Test fun addingAndDeletingATemplateUpdatesTheRow() {
        val s = studio()
        val row = s.findViewById<LinearLayout>(R.id.template_row)
        val tiles = row.childCount
        (row.textStarting("فجر")!!.parent as android.view.View).performClick()
        (row.textStarting("+ صورة")!!.parent as android.view.View).performClick()
        val image = File(app.cacheDir, "picked.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture pick goes out as an activity for result. The test answers with a file URI to
        // an 8x8 PNG, then confirms the dialog.
        val request = shadowOf(s).nextStartedActivityForResult
        shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle(0) runs the posted work without moving the clock.
        idle(0)
        assertEquals(tiles + 1, row.childCount)
        val name = row.textStarting("قالب 1")!!
        // The new tile's label must be drawn in the accent colour.
        assertEquals(Themes.color(s, R.attr.cAccent), name.currentTextColor)
        val tile = name.parent as android.view.View
        // A long press asks for deletion. Confirming removes the tile, while the default
        // template's tile stays.
        tile.performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(tiles, row.childCount)
        assertNull(row.textStarting("قالب 1"))
        assertNotNull(row.textStarting("الأصلي"))
    }
}
