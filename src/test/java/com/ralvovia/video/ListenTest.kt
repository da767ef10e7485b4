/*
 * Robolectric tests of the listening flow and the per-ayah audio cache, with helpers that lay out
 * a temporary folder of ayah files and flatten a view tree. The tests cover the picker's name
 * search, range clamping and reciter choice, and ListenActivity's per-ayah rows and highlight.
 * They also cover a one-surah download from a local AudioServer, stopping and restarting a reciter
 * download while its first request is held open, and cachedPrefix stopping at a missing ayah.
 * AyahCache.base is shared global state, so tests that change it rely on the @After hook to put it
 * back.
 */
package com.ralvovia.video

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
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
import org.robolectric.shadows.ShadowDialog
import stubs.AudioServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** Fills one ayah folder as the per-ayah audio server lays it out. */
fun ayahFolder(folder: String, surah: Int, ayat: Iterable<Int>, bytes: Int = 2000): File {
    val root = Files.createTempDirectory("ayat").toFile()
    File(root, folder).mkdirs()
    // Names pad the surah and ayah to three digits each, so surah 93 ayah 5 becomes 093005.mp3.
    // The root is returned so a server can serve the folder path beneath it.
    for (a in ayat) File(root, "%s/%03d%03d.mp3".format(folder, surah, a)).writeBytes(ByteArray(bytes))
    return root
}

@RunWith(RobolectricTestRunner::class)
class ListenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before any test changes it, and restored after each
     * test.
     */
    private val base = AyahCache.base
    @After fun restoreBase() { AyahCache.base = base }

    /**
     * populateItems lays out the adapter's rows, so getChildAt(i) exists before the click.
     */
    private fun ListView.click(i: Int) { shadowOf(this).populateItems(); performItemClick(getChildAt(i), i, 0) }

    @Test fun thePickerReturnsTheChosenSurahRangeAndReciter() {
        val picker = Robolectric.buildActivity(PickerActivity::class.java,
            Intent(app, PickerActivity::class.java).putExtra("extra_reciter", "husary")).setup().get()
        val root = picker.window.decorView
        val edits = root.findViewsOf<EditText>()
        edits[0].setText("الضحي")                     // ى typed as ي still finds it
        val list = root.findViewsOf<ListView>().single()
        // Exactly one surah must match the typed name.
        assertEquals(1, list.adapter.count)
        list.click(0)
        edits[1].setText("3"); edits[2].setText("99")  // kept within the surah's 11 ayat
        assertNotNull(root.textStarting("القارئ: محمود خليل الحصري"))
        // The chooser marks the reciter given in the intent with a check at item 2; item 1 is then
        // picked.
        picker.tap("القارئ:")
        val chooser = ShadowDialog.getLatestDialog()
        val dialogList = chooser.window!!.decorView.findViewsOf<ListView>().single()
        assertTrue(dialogList.adapter.getItem(2).toString().startsWith("✓ "))
        dialogList.click(1)
        picker.tap("تمام")
        val shadow = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val r = shadow.resultIntent
        // The start ayah stays 3, and the end ayah 99 comes back as 11.
        assertEquals(listOf(93, 3, 11), listOf("extra_surah", "extra_from", "extra_to").map { r.getIntExtra(it, 0) })
        assertEquals("الضحى", r.getStringExtra("extra_name"))
        assertEquals("alafasy", r.getStringExtra("extra_reciter"))
    }

    @Test fun listenShowsOneRowPerAyahAndHighlightsThePlayingOne() {
        // Points the cache at a local port where no test server runs, so the screen is built
        // without served audio.
        AyahCache.base = "http://127.0.0.1:9/"
        val intent = Intent(app, ListenActivity::class.java).putExtra("extra_surah", 93)
            .putExtra("extra_from", 3).putExtra("extra_to", 6).putExtra("extra_name", "الضحى")
        val listen = Robolectric.buildActivity(ListenActivity::class.java, intent).setup().get()
        val rows = listen.findViewById<LinearLayout>(R.id.ayah_container)
        // Ayat 3 to 6 give four rows. The first row is numbered one, so numbering follows row
        // position rather than ayah number.
        assertEquals(4, rows.childCount)
        assertTrue((rows.getChildAt(0) as TextView).text.startsWith("١.  مَا"))
        rows.getChildAt(2).performClick()
        // Advances the main looper 300 ms so the work posted by the click runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        val ink = Themes.color(listen, R.attr.cInk)
        assertEquals(ink, (rows.getChildAt(2) as TextView).currentTextColor)
        assertEquals(Themes.color(listen, R.attr.cDim), (rows.getChildAt(0) as TextView).currentTextColor)
        // Reads 3 / 4 in Arabic digits: the third row of four.
        assertTrue(listen.findViewById<TextView>(R.id.listen_position).text.startsWith("٣ / ٤"))
    }

    @Test fun oneSurahDownloadFillsTheFolderAndTheCardCount() {
        val folder = "Abdul_Basit_Murattal_192kbps"
        AudioServer(ayahFolder(folder, 1, 1..7)).use { server ->
            AyahCache.base = server.base
            val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
            screen.tap("سورة واحدة")
            // Chooses the first surah in the list and confirms the dialog.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val dir = File(app.filesDir, "ayah/$folder")
            val deadline = System.currentTimeMillis() + 10000
            // The download runs off the main thread. The loop polls the folder and idles the main
            // looper so posted progress reaches the screen, giving up after ten seconds.
            while ((dir.list()?.count { it.endsWith(".mp3") } ?: 0) < 7 && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            // A last pause and idle let the final progress update reach the card.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(7, dir.list()!!.count { it.endsWith(".mp3") })
            // The card must count the seven cached ayat against the shown total.
            assertNotNull(screen.window.decorView.textStarting("٧ / ٦٢٣٦ آية"))
        }
    }

    @Test fun aStoppedReciterDownloadStartedAgainKeepsOneWorkerThatEndsAtTheStop() {
        // The server holds the first ayah until released, so stop and start land while the worker fetches it.
        val hits = ConcurrentHashMap<String, Int>()
        val gate = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            // Each request is counted by path, then held on the gate and answered with 404 once
            // the gate is released.
            createContext("/") { ex -> hits.merge(ex.requestURI.path, 1, Int::plus); gate.await(); ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        AyahCache.base = "http://127.0.0.1:${server.address.port}/"
        val r = Reciters(app.assets).byKey("minshawi")
        val downloads = ReciterDownloads.INSTANCE
        val deadline = System.currentTimeMillis() + 10000
        downloads.start(app, r, intArrayOf(3))
        // Waits until the first request reaches the server, so the stop and the second start both
        // happen while that request is held.
        while (hits.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        downloads.stop(r.key)
        downloads.start(app, r, intArrayOf(3))
        // Leaves time for any second worker to send its own request before the gate opens.
        Thread.sleep(300)
        gate.countDown()
        // Once released, the 404 ends the fetch; waits until the download no longer reports
        // running.
        while (downloads.state(r.key).running && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(300)
        server.stop(0)
        // Exactly one request in total: the restart added no worker, and the stopped worker
        // fetched nothing further.
        assertEquals(mapOf("/${r.folder}/001001.mp3" to 1), hits.toMap())
    }

    @Test fun cachedPrefixStopsAtTheFirstGapAndTheServersMissingFileStaysMissing() {
        val folder = "Husary_128kbps"
        // (1..5) - 3 leaves ayat 1, 2, 4 and 5 on the server.
        AudioServer(ayahFolder(folder, 2, (1..5) - 3)).use { server ->
            AyahCache.base = server.base
            val cache = AyahCache(app)
            cache.ensure(folder, 2, 1, 5)
            // Counting from ayah 1, it finds 1 and 2 and stops at the gap. Counting from ayah 4,
            // it finds 4 and 5.
            assertEquals(2, cache.cachedPrefix(folder, 2, 1, 5))
            assertEquals(2, cache.cachedPrefix(folder, 2, 4, 5))
            // ensure leaves no file for the ayah the server lacks.
            assertTrue(!cache.fileFor(folder, 2, 3).exists())
        }
    }
}

/**
 * Lists the view itself first, then every descendant in child order.
 */
fun android.view.View.allViews(): List<android.view.View> =
    listOf(this) + if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/**
 * reified keeps T at runtime so filterIsInstance can test for it.
 */
inline fun <reified T> android.view.View.findViewsOf(): List<T> = allViews().filterIsInstance<T>()
