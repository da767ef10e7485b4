/*
 * Robolectric tests of the prayer-call feature. Switching it on from the home screen must schedule
 * alarms aimed at AdhanReceiver, and switching it off must cancel them. A received fire broadcast
 * must pass its prayer on to AdhanService, and the remind action must post a foreground
 * notification on the reminder channel. A voice download is kept only when its byte count equals
 * the size the voice lists.
 */
package com.ralvovia.video

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AudioServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdhanTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test fun switchingTheAdhanOnSchedulesAlarmsToTheReceiverAndOffCancelsThem() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The toggle is found by the label it currently shows, so switching off later taps the
        // label it shows while on.
        home.tap("الأذان متوقّف")
        assertTrue(Adhan.isOn(app))
        val scheduled = alarms.scheduledAlarms
        // At least five alarms must be pending, and each one's PendingIntent must carry an intent
        // for AdhanReceiver.
        assertTrue(scheduled.size >= 5)
        scheduled.forEach {
            assertEquals(AdhanReceiver::class.java.name, shadowOf(it.operation).savedIntent.component!!.className)
        }
        assertTrue(home.window.decorView.textStarting("المنبه متضبط") != null)
        home.tap("الأذان شغّال")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun aFiredAlarmStartsTheServiceWithItsPrayer() {
        // The receiver is called directly, so no alarm has to fire; the started service is read
        // back from the application's shadow.
        AdhanReceiver().onReceive(app, Intent(Adhan.ACTION_FIRE).putExtra(Adhan.EXTRA_PRAYER, "المغرب"))
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(AdhanService::class.java.name, started.component!!.className)
        assertEquals(Adhan.ACTION_FIRE, started.action)
        assertEquals("المغرب", started.getStringExtra(Adhan.EXTRA_PRAYER))
    }

    @Test fun theRemindPathPostsTheReminder() {
        val intent = Intent(app, AdhanService::class.java).setAction(Adhan.ACTION_REMIND).putExtra(Adhan.EXTRA_PRAYER, "العصر")
        // startCommand runs onStartCommand with flags 0 and start id 1. The reminder is then read
        // from the notification handed to startForeground.
        val service = Robolectric.buildService(AdhanService::class.java, intent).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(Adhan.CHANNEL_REMIND, n.channelId)
        assertEquals("باقي ١٥ دقيقة على صلاة العصر", n.extras.getString("android.text"))
    }

    @Test fun aVoiceDownloadKeepsOnlyTheListedSize() {
        val dir = Files.createTempDirectory("voices").toFile()
        File(dir, "v.mp3").writeBytes(ByteArray(3000) { it.toByte() })
        AudioServer(dir).use { server ->
            fun fetch(v: AdhanVoice.Voice): String? {
                // The error starts as a non-null marker, so assertNull passes only if the callback
                // really reported null.
                var err: String? = "none"
                val done = CountDownLatch(1)
                AdhanVoice.download(app, v) { err = it; done.countDown() }
                assertTrue(done.await(10, TimeUnit.SECONDS))
                return err
            }
            // The listed size is one byte short of the 3000 served bytes, so the download must
            // report an error and leave no file behind.
            val wrong = AdhanVoice.Voice("wrong", "خطأ", "-", null, server.base + "v.mp3", 2999)
            assertNotNull(fetch(wrong))
            assertFalse(AdhanVoice.file(app, wrong).exists())
            val right = AdhanVoice.Voice("right", "صح", "-", null, server.base + "v.mp3", 3000)
            assertNull(fetch(right))
            assertTrue(AdhanVoice.ready(app, right))
        }
    }
}
