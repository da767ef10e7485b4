/*
 * Keeps adhan settings in one private SharedPreferences file and turns computed prayer times into
 * AlarmManager broadcasts to AdhanReceiver. Times come from the stored city and method through
 * PrayerData and PrayerTimes. schedule clears earlier alarms, sets prayer and optional reminder
 * alarms for today and tomorrow, and records a status line describing what succeeded. Every alarm
 * is identified by request code and action, so cancel and stopNow can rebuild matching
 * PendingIntents to remove them.
 */
package com.ralvovia.video

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.util.Calendar

object Adhan {
    const val PREFS = "prayer"
    const val KEY_ON = "adhan_on"
    const val KEY_PLAYING = "adhan_playing"
    const val KEY_STATUS = "adhan_status"
    const val KEY_SPEED = "adhan_speed"
    const val KEY_REMIND = "adhan_remind"
    const val KEY_LEAD = "adhan_lead"
    const val KEY_CITY = "city"
    const val KEY_METHOD = "method"
    const val ACTION_FIRE = "com.ralvovia.video.action.ADHAN"
    const val ACTION_STOP = "com.ralvovia.video.action.ADHAN_STOP"
    const val ACTION_REMIND = "com.ralvovia.video.action.ADHAN_REMIND"
    const val EXTRA_PRAYER = "prayer"
    const val CHANNEL_ID = "adhan"
    const val CHANNEL_REMIND = "adhan_remind"

    /**
     * Order matters: names pair by index with the fajr, dhuhr, asr, maghrib and isha values in
     * timesFor, and that index is part of each alarm's request code.
     */
    private val PRAYERS = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")

    // Reminder settings: on/off and lead time in minutes (1..60).
    fun remindOn(ctx: Context) = prefs(ctx).getBoolean(KEY_REMIND, true)
    fun setRemind(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(KEY_REMIND, on).apply()
    /**
     * Clamped on read as well as on write, so a stored 90 reads as 60. With nothing stored, the
     * lead is 15.
     */
    fun leadMinutes(ctx: Context) = prefs(ctx).getInt(KEY_LEAD, 15).coerceIn(1, 60)
    fun setLead(ctx: Context, min: Int) = prefs(ctx).edit().putInt(KEY_LEAD, min.coerceIn(1, 60)).apply()

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun isOn(ctx: Context) = prefs(ctx).getBoolean(KEY_ON, false)
    fun isPlaying(ctx: Context) = prefs(ctx).getBoolean(KEY_PLAYING, false)
    fun setPlaying(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY_PLAYING, v).apply()
    fun status(ctx: Context) = prefs(ctx).getString(KEY_STATUS, "") ?: ""
    fun setStatus(ctx: Context, s: String) = prefs(ctx).edit().putString(KEY_STATUS, s).apply()
    /**
     * Defaults to 1.0 and is clamped to 0.7..1.2 in both directions.
     */
    fun speed(ctx: Context) = prefs(ctx).getFloat(KEY_SPEED, 1.0f).coerceIn(0.7f, 1.2f)
    fun setSpeed(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(KEY_SPEED, v.coerceIn(0.7f, 1.2f)).apply()

    /**
     * The flag is written before schedule runs because schedule returns early while isOn is false.
     */
    fun enable(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_ON, true).apply(); schedule(ctx) }
    fun disable(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_ON, false).apply(); cancel(ctx) }

    fun timesFor(ctx: Context, cal: Calendar): List<Pair<String, Calendar>> {
        val data = PrayerData(ctx.assets)
        // A missing city or method preference falls back to the default passed here.
        val city = data.city(prefs(ctx).getString(KEY_CITY, "القاهرة") ?: "القاهرة")
        val method = data.method(prefs(ctx).getString(KEY_METHOD, "egyptian") ?: "egyptian")
        // Offset in hours at that instant, so daylight saving is included: 7,200,000 ms gives 2.0.
        val tz = cal.timeZone.getOffset(cal.timeInMillis) / 3_600_000.0
        // Calendar months are zero-based, hence the +1.
        val t = PrayerTimes.compute(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            city.lat, city.lon, tz, method.fajr, method.ishaAngle, method.ishaMinutes
        )
        val vals = listOf(t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha)
        return PRAYERS.mapIndexed { i, name ->
            val c = cal.clone() as Calendar
            // Times arrive as decimal hours. 13.75 becomes hour 13, minute 45, and any fraction of
            // a minute is dropped.
            c.set(Calendar.HOUR_OF_DAY, vals[i].toInt())
            c.set(Calendar.MINUTE, ((vals[i] - vals[i].toInt()) * 60).toInt())
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            name to c
        }
    }

    // Next prayer from now (today, else tomorrow) — used only to print the CLOCK time, never for alarms.
    fun nextPrayer(ctx: Context): Pair<String, Calendar>? {
        val now = Calendar.getInstance()
        for (d in 0..1) {
            // d = 0 is today and d = 1 tomorrow. Cloning keeps now from being shifted.
            val day = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, d) }
            // Returns the first computed time later than the current moment. The method returns
            // null only when none of the ten times lies ahead.
            timesFor(ctx, day).forEach { (name, c) ->
                if (c.timeInMillis > System.currentTimeMillis()) return name to c
            }
        }
        return null
    }

    /**
     * Day 1, index 2 gives 1012. Reminders use 2000 plus the same offsets and the test alarm uses
     * 999, so the code ranges do not collide.
     */
    private fun requestCode(day: Int, idx: Int) = 1000 + day * 10 + idx

    fun schedule(ctx: Context) {
        // When the muezzin is OFF, nothing is scheduled.
        if (!isOn(ctx)) { setStatus(ctx, "الأذان متوقّف"); return }
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Clears alarms from an earlier run first, so a changed city or method leaves no stale
        // alarm behind.
        cancel(ctx)
        val now = Calendar.getInstance()
        var lastErr: String? = null
        var scheduled = 0
        var exactOk = true   // was every prayer alarm set exact?
        for (d in 0..1) {
            val day = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, d) }
            // Only times more than one second ahead get an alarm. Today's past prayers are
            // skipped, and tomorrow's loop still covers them.
            timesFor(ctx, day).forEachIndexed { i, (name, c) ->
                if (c.timeInMillis > System.currentTimeMillis() + 1000) {
                    val pi = PendingIntent.getBroadcast(ctx, requestCode(d, i),
                        Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_PRAYER, name),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // Below API 31 no permission check is needed for exact alarms.
                    val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
                    var exactSet = false
                    if (canExact) {
                        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.timeInMillis, pi); scheduled++; exactSet = true }
                        catch (e: Throwable) { lastErr = e.message ?: e.javaClass.simpleName; exactOk = false }
                    } else exactOk = false
                    // Only a prayer whose exact alarm was not set gets the inexact one, so a set
                    // exact alarm is never replaced on the same PendingIntent.
                    if (!exactSet) {
                        try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.timeInMillis, pi); scheduled++ }
                        catch (e: Throwable) { lastErr = e.message ?: e.javaClass.simpleName }
                    }
                }
            }
        }

        // --- Reminder alarms `lead` minutes before each prayer (best-effort, errors ignored) ---
        if (remindOn(ctx)) {
            val lead = leadMinutes(ctx)
            for (d in 0..1) {
                val day = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, d) }
                timesFor(ctx, day).forEachIndexed { i, (name, c) ->
                    val remindAt = c.timeInMillis - lead * 60_000L
                    if (remindAt > System.currentTimeMillis() + 1000) {
                        val rpi = PendingIntent.getBroadcast(ctx, 2000 + d * 10 + i,
                            Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_REMIND).putExtra(EXTRA_PRAYER, name),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                        try {
                            // Without exact-alarm permission on API 31 and up, an inexact alarm is
                            // used instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindAt, rpi)
                            } else {
                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindAt, rpi)
                            }
                        } catch (ignored: Throwable) { /* reminder is best-effort only */ }
                    }
                }
            }
        }

        // Honest status — only claims what was ACTUALLY scheduled / covers done-but-not-precise.
        val nxt = nextPrayer(ctx)
        // Rebuilds decimal hours from the calendar for arabicTime: 13:45 becomes 13.75.
        val nexts = nxt?.let { "${it.first} ${PrayerTimes.arabicTime(it.second.get(Calendar.HOUR_OF_DAY) + it.second.get(Calendar.MINUTE) / 60.0)}" } ?: ""
        // Branches are tested in order. A zero count reports failure with the last error first, so
        // the approximate message appears only when at least one alarm was set.
        setStatus(ctx, when {
            scheduled == 0 -> "مش قادر أضبط أي منبه" + (lastErr?.let { ": $it" } ?: " — جرّب تقفله وتفتحه تاني")
            nexts.isEmpty() -> "المنبه متضبط"
            !exactOk -> "المنبه متضبط تقريبي: $nexts (من غير إذن المنبهات الدقيقة)"
            else -> "المنبه متضبط: $nexts" + (if (remindOn(ctx)) " · تنبيه قبلها بـ${leadMinutes(ctx)} دقيقة" else "")
        })
    }

    // Test alarm: fires the adhan after `seconds` seconds.
    fun scheduleTest(ctx: Context, seconds: Int): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // seconds * 1000L is computed as Long, so large second counts do not overflow Int.
        val at = System.currentTimeMillis() + seconds * 1000L
        // Fixed request code 999 lets stopNow rebuild and cancel this test alarm.
        val pi = PendingIntent.getBroadcast(ctx, 999,
            Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_PRAYER, "تجربة"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
            setStatus(ctx, "منبه تجربة متضبط — المفروض يرنّ بعد $seconds ثانية")
            true
        } catch (e: Throwable) {
            setStatus(ctx, "منبه التجربة فشل: ${e.message ?: e.javaClass.simpleName}")
            false
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Walks the same day and index codes as schedule. The rebuilt intents match without the
        // prayer extra because PendingIntent matching ignores extras.
        for (d in 0..1) for (i in 0 until PRAYERS.size) {
            // cancel reminder alarms too
            runCatching { am.cancel(PendingIntent.getBroadcast(ctx, 2000 + d * 10 + i,
                Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_REMIND),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
            am.cancel(PendingIntent.getBroadcast(ctx, requestCode(d, i),
                Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_FIRE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    fun stopNow(ctx: Context) {
        // 1) ask the service to stop itself
        kotlin.runCatching { ctx.startService(Intent(ctx, AdhanService::class.java).setAction(ACTION_STOP)) }
        // 2) cancel the test alarm, stop the service, clear notifications, reset state — every step guarded.
        kotlin.runCatching {
            // Cancels only the test alarm. Scheduled prayer and reminder alarms are left in place.
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(PendingIntent.getBroadcast(ctx, 999,
                Intent(ctx, AdhanReceiver::class.java).setAction(ACTION_FIRE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        kotlin.runCatching { ctx.stopService(Intent(ctx, AdhanService::class.java)) }
        kotlin.runCatching {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).let {
                // Notification ids 1 and 2 are cancelled by number.
                it.cancel(1); it.cancel(2)
            }
        }
        // Still runs when earlier steps failed, since each is wrapped in runCatching, so the
        // playing flag and status are always reset.
        setPlaying(ctx, false)
        setStatus(ctx, "الأذان اتوقف")
    }
}
