/*
 * A foreground service that plays the call to prayer like an alarm, and can also speak a short
 * prayer reminder. onStartCommand picks a path from the intent action. The remind action shows
 * reminder notification 2 and speaks through PrayerReminder. The stop action tears down playback
 * and notification 1. Any other intent shows the full-screen notification 1 and calls play. play,
 * stopPlayback and onDestroy share the player and wakeLock fields, and each release path sets them
 * back to null; progress goes to Adhan.setStatus and Adhan.setPlaying.
 */
package com.ralvovia.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * يشغّل الأذان مع إشعار ملء-الشاشة في الـforeground (زي منبه)، والإشعار
 * فيه زرار "إيقاف الأذان".
 */
class AdhanService : Service() {

    /**
     * Set only in play. It is null again after stopPlayback or onDestroy, so null means no audio
     * is loaded.
     */
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null // يصحّي الجهاز لو الشاشة قافلة

    /**
     * Binding is refused, so the service can only be started with intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * On Android O and later it creates the "adhan" channel on every call; creating a channel that
     * already exists does not add a second one.
     */
    private fun notification(prayer: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                Adhan.CHANNEL_ID,
                "الأذان",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "أذان وقت الصلاة"
                setSound(null, null) // الصوت بيطلع من MediaPlayer
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }

        // This intent opens MainActivity, both when the notification is tapped and as the
        // full-screen alarm screen.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The channel id must match the channel created above, or Android O and later will not
        // show the notification.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, Adhan.CHANNEL_ID)
        else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        // The notification is ongoing and not auto-cancelled, so it stays until the stop action
        // sends ADHAN_STOP back to onStartCommand.
        return builder
            .setSmallIcon(R.drawable.ic_stat_adhan)
            .setContentTitle("حان وقت صلاة $prayer")
            .setContentText("الله أكبر — دوس تفتح التطبيق")
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(open)
            .setFullScreenIntent(open, true) // يفتح على الشاشة زي منبه
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(
                Notification.Action.Builder(
                    null, "إيقاف الأذان",
                    PendingIntent.getService(
                        this, 7,
                        Intent(this, AdhanService::class.java).setAction(Adhan.ACTION_STOP),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).build()
            )
            .build()
    }

    private fun play() {
        // A call still playing is stopped first, so its player and wake lock are released.
        stopPlayback()
        // لو حصل أي استثناء في تجهيز MediaPlayer بنظهر السبب في شريط الحالة
        // عشان يعرف المستخدم ليه الصوت ما اشتغلش، وبنوقف الخدمة.
        try {
            // wake-lock يخلّي الجهاز متصحّي طول وقت الأذان (10 دقايق) حتى
            // لو الشاشة اتقفلت.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The timeout is 10 * 60 * 1000 = 600000 ms, so the lock frees itself even if no
            // release path runs.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "muslim:adhan")
                .apply { acquire(10 * 60 * 1000L) }

            // Held in the field before it is set up, so a failure below can release it.
            player = MediaPlayer()
            player?.apply {
                // صوت الأذان المختار — مدموج في التطبيق أو متحمّل على الجهاز
                val v = AdhanVoice.current(this@AdhanService)
                // With no local copy it falls back to v.url. A null url throws, and the outer
                // catch shows the message and stops the service.
                if (!AdhanVoice.ready(this@AdhanService, v)) {
                    // مفيش مصدر محلي جاهز — نشغّله من المصدر على النت مؤقتاً
                    val remote = v.url
                        ?: throw IllegalStateException("مفيش صوت أذان متاح")
                    setDataSource(remote)
                    Adhan.setStatus(
                        this@AdhanService,
                        "بيشتغل من النت — اختار المؤذن مرة ونزّله عشان يشتغل من غير نت"
                    )
                } else {
                    // When isAsset is true, path names a file packed in the app's assets, so it is
                    // opened by offset and length. Otherwise path is a file-system path.
                    val (isAsset, path) = AdhanVoice.source(this@AdhanService, v)
                    if (isAsset) {
                        // use closes the asset descriptor once setDataSource returns.
                        assets.openFd(path).use { fd ->
                            setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        }
                    } else {
                        setDataSource(path)
                    }
                }
                // Attributes are set before prepare. USAGE_ALARM plays the sound as an alarm
                // rather than as media.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // stopSelf here leads to onDestroy, which releases the player and the wake lock.
                setOnCompletionListener {
                    Adhan.setPlaying(this@AdhanService, false)
                    Adhan.setStatus(this@AdhanService, "الأذان رنّ وخلص")
                    stopSelf()
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called after it.
                setOnErrorListener { _, _, _ ->
                    Adhan.setStatus(this@AdhanService, "الصوت ما اشتغلش")
                    stopSelf()
                    true
                }
                // prepare is synchronous. For a remote url it waits until enough data has
                // buffered.
                prepare()
                // سرعة الأذان المختارة؛ 1.0 = السرعة العادية.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val sp = Adhan.speed(this@AdhanService)
                        if (sp != 1f) {
                            // The speed change needs API 23. For example, 1.25 plays a quarter
                            // faster; the normal value 1 is skipped.
                            playbackParams = playbackParams.setSpeed(sp)
                        }
                    }
                } catch (_: Throwable) {
                    // بعض الأجهزة ما بتدعمش تغيير السرعة — يكمل عادي
                }
                start()
            }
            // These lines run only if every step above, start included, did not throw.
            Adhan.setStatus(this, "بيشتغل الأذان دلوقتي")
            Adhan.setPlaying(this, true)
        } catch (e: Exception) {
            stopPlayback()
            // If the exception has no message, the class name is shown, for example
            // IllegalStateException.
            Adhan.setStatus(this, "الصوت ما اشتغلش: ${e.message ?: e.javaClass.simpleName}")
            stopSelf()
        }
    }

    /**
     * Each step has its own try, so a failed stop still lets release and the wake-lock release
     * run.
     */
    private fun stopPlayback() {
        try {
            player?.stop()
        } catch (_: Throwable) {
        }
        try {
            player?.release()
        } catch (_: Throwable) {
        }
        player = null
        try {
            wakeLock?.release()
        } catch (_: Throwable) {
        }
        wakeLock = null
        Adhan.setPlaying(this, false)
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // تذكير بالصوت — نطق بس من غير أذان
        if (intent?.action == Adhan.ACTION_REMIND) {
            val prayer = intent.getStringExtra(Adhan.EXTRA_PRAYER) ?: "الصلاة"
            // startForeground أول حاجة عشان الخدمة تفضل شغّالة لحد ما تنطق.
            try {
                // The reminder uses id 2, apart from the call's id 1, so the stop action's
                // cancel(1) leaves it alone.
                startForeground(2, PrayerReminder.notification(this, prayer))
            } catch (_: Throwable) {
                // لو ما قدرش يعمل foreground — يكمل النطق عادي
            }
            // The callback stops the service once speaking is done.
            PrayerReminder.speak(this, prayer) { stopSelf() }
            return START_NOT_STICKY
        }
        if (intent?.action == Adhan.ACTION_STOP) {
            stopPlayback()
            try {
                // This drops the foreground state and removes its notification; notification 1 is
                // then cancelled directly as well.
                stopForeground(true)
            } catch (_: Throwable) {
            }
            try {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(1)
            } catch (_: Throwable) {
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or an unknown action takes this path and plays the call. A missing prayer
        // extra falls back to a generic word.
        val prayer = intent?.getStringExtra(Adhan.EXTRA_PRAYER) ?: "الصلاة"
        try {
            // If startForeground fails, the status shows why and play still runs.
            startForeground(1, notification(prayer))
        } catch (e: Throwable) {
            // لو الإشعار فشل، بيظهر السبب في شريط الحالة بدل ما الأذان
            // يعدي بصمت من غير ما حد يعرف ليه مش شغّال.
            Adhan.setStatus(this, "الإشعار فشل: ${e.message ?: e.javaClass.simpleName}")
        }
        play()
        return START_NOT_STICKY
    }

    /**
     * Frees whatever play left in place when the service ends by completion, error or the stop
     * action.
     */
    override fun onDestroy() {
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {
        }
        Adhan.setPlaying(this, false)
        player = null
        try {
            wakeLock?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
        super.onDestroy()
    }
}
