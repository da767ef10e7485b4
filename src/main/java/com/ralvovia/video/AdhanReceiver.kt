package com.ralvovia.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Takes the adhan and reminder alarms and starts AdhanService for them; after an adhan it schedules again. */
class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        if (action != Adhan.ACTION_FIRE && action != Adhan.ACTION_REMIND) return
        val service = Intent(ctx, AdhanService::class.java).setAction(action)
            .putExtra(Adhan.EXTRA_PRAYER, intent.getStringExtra(Adhan.EXTRA_PRAYER))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(service) else ctx.startService(service)
        // schedule covers only today and tomorrow, so each adhan moves the window on.
        if (action == Adhan.ACTION_FIRE) Adhan.schedule(ctx)
    }
}
