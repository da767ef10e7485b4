/*
 * Robolectric tests of the home screen, plus two view helpers used across the test files.
 * textStarting searches a view tree depth first, in child order, for the first TextView whose text
 * begins with a prefix. tap clicks that view and fails when the view is absent or has no click
 * listener. The tests check each home button's target screen and that listening goes through the
 * picker and forwards its result. They also check PrayerTimes against known times, the stored
 * city's times and qibla bearing, and that an uncaught exception opens CrashActivity.
 */
package com.ralvovia.video

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs
import kotlin.math.roundToInt

/** Finds the TextView whose text starts with the given words, anywhere under the view. */
fun View.textStarting(s: String): TextView? = when {
    this is TextView && text.startsWith(s) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).textStarting(s) }
    else -> null
}

/**
 * performClick returns false when no click listener ran, so a label that is present but inert
 * fails with the label as the message.
 */
fun Activity.tap(s: String) = assertTrue(s, window.decorView.textStarting(s)!!.performClick())

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test fun homeOpensEachScreenAndListenGoesThroughThePicker() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(home)
        mapOf("استوديو" to StudioActivity::class.java, "تنزيل" to DownloadsActivity::class.java,
            "السبحة" to TasbihActivity::class.java, "اتجاه القبلة" to QiblaActivity::class.java).forEach { (label, cls) ->
            home.tap(label)
            // nextStartedActivity takes the oldest recorded launch, so each tap is matched with
            // the launch it caused.
            assertEquals(cls.name, shadow.nextStartedActivity.component!!.className)
        }
        home.tap("استماع")
        val pick = shadow.nextStartedActivityForResult
        assertEquals(PickerActivity::class.java.name, pick.intent.component!!.className)
        // The picker's result is fed back as if PickerActivity had finished, and the home screen
        // must forward the surah and end ayah to ListenActivity.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("extra_surah", 93).putExtra("extra_to", 5))
        val listen = shadow.nextStartedActivity
        assertEquals(ListenActivity::class.java.name, listen.component!!.className)
        assertEquals(93, listen.getIntExtra("extra_surah", 0))
        assertEquals(5, listen.getIntExtra("extra_to", 0))
    }

    @Test fun prayerTimesFollowTheSunAndTheMethod() {
        // Cairo on 2026-06-21 in summer time (UTC+3), Egyptian angles.
        val t = PrayerTimes.compute(2026, 6, 21, 30.0444, 31.2358, 3.0, 19.5, 17.5, 0)
        // Times are decimal hours, so dhuhr must be 12:57 within three minutes and maghrib 20:00
        // within four.
        assertEquals(12 + 57 / 60.0, t.dhuhr, 3 / 60.0)
        assertEquals(20.0, t.maghrib, 4 / 60.0)
        assertTrue(t.fajr < t.dhuhr && t.dhuhr < t.asr && t.asr < t.maghrib && t.maghrib < t.isha)
        // With 90 as the last argument, isha must be exactly 1.5 hours after maghrib, whatever the
        // isha angle.
        val byMinutes = PrayerTimes.compute(2026, 6, 21, 30.0444, 31.2358, 3.0, 18.5, 0.0, 90)
        assertEquals(t.maghrib + 1.5, byMinutes.isha, 1e-9)
        // Decimal hours render on a 12-hour clock in Arabic digits. 13.5 gives 1:30 with the
        // afternoon suffix, and 0.0834 hours (about 5.004 minutes) gives 12:05 with the morning
        // suffix.
        assertEquals("١:٣٠ م", PrayerTimes.arabicTime(13.5))
        assertEquals("١٢:٠٥ ص", PrayerTimes.arabicTime(0.0834))
    }

    @Test fun homeShowsTheStoredCitysTimes() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The city is stored before the activity is built, so the screen reads it during setup.
        Adhan.prefs(app).edit().putString(Adhan.KEY_CITY, "مكة المكرمة").apply()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(home.window.decorView.textStarting("المدينة: مكة المكرمة") != null)
        // The expected line is rebuilt from today's Adhan.timesFor entry at index 0, with two
        // spaces between the label and the time.
        val fajr = Adhan.timesFor(app, java.util.Calendar.getInstance())[0].second
        val shown = PrayerTimes.arabicTime(fajr.get(java.util.Calendar.HOUR_OF_DAY) + fajr.get(java.util.Calendar.MINUTE) / 60.0)
        assertTrue(home.window.decorView.textStarting("الفجر  $shown") != null)
    }

    @Test fun compassShowsTheBearingOfTheStoredCity() {
        val q = Robolectric.buildActivity(QiblaActivity::class.java).setup().get()
        val bearing = QiblaMath.INSTANCE.bearing(30.0444, 31.2358)
        // The bearing from these coordinates must be within two degrees of 136; the screen shows
        // it rounded, in Arabic digits.
        assertTrue(abs(bearing - 136) < 2)
        assertTrue(q.window.decorView.textStarting("القاهرة: القبلة ${Arabic.num(bearing.roundToInt())}°") != null)
    }

    @Test fun anUncaughtExceptionOpensTheCrashScreen() {
        // The previous default handler is kept and restored in finally, so later tests keep it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Clearing it first proves that activity setup installs a handler, which is then
            // called directly with a test exception.
            Thread.setDefaultUncaughtExceptionHandler(null)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // The crash screen launch is recorded on the application, and its trace extra must contain
        // the exception's text.
        val crash = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crash.component!!.className)
        assertTrue(crash.getStringExtra(CrashActivity.EXTRA_TRACE)!!.contains("IllegalStateException: boom"))
    }
}
