package com.ralvovia.video

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** The spoken reminder a few minutes before a prayer: its notification and its Arabic speech. */
object PrayerReminder {
    private fun line(ctx: Context, prayer: String) = "باقي ${Arabic.num(Adhan.leadMinutes(ctx))} دقيقة على صلاة $prayer"

    fun notification(ctx: Context, prayer: String): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(Adhan.CHANNEL_REMIND) == null)
                nm.createNotificationChannel(NotificationChannel(Adhan.CHANNEL_REMIND, "تذكير الصلاة", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(ctx, Adhan.CHANNEL_REMIND)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(ctx)
        }
        return b.setSmallIcon(R.drawable.ic_stat_adhan).setContentTitle("تذكير: $prayer")
            .setContentText(line(ctx, prayer)).build()
    }

    /** Says the reminder line; onDone runs once, when speech ends or the engine fails, and the engine shuts down. */
    fun speak(ctx: Context, prayer: String, onDone: () -> Unit) {
        var tts: TextToSpeech? = null
        var finished = false
        fun done() {
            if (finished) return
            finished = true
            tts?.shutdown()
            onDone()
        }
        tts = TextToSpeech(ctx.applicationContext) { status ->
            val engine = tts
            if (status != TextToSpeech.SUCCESS || engine == null) { done(); return@TextToSpeech }
            engine.language = Locale("ar")
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) = done()
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) = done()
            })
            if (engine.speak(line(ctx, prayer), TextToSpeech.QUEUE_FLUSH, null, "remind") != TextToSpeech.SUCCESS) done()
        }
    }
}
