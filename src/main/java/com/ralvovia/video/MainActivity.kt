package com.ralvovia.video

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar

/**
 * The home screen: opens the app's screens, shows today's prayer times for the stored city and method, and
 * holds the adhan settings. It also installs the handler that shows CrashActivity on an uncaught exception.
 */
class MainActivity : Activity() {
    private lateinit var times: TextView
    private lateinit var next: TextView
    private lateinit var cityPill: TextView
    private lateinit var methodPill: TextView
    private lateinit var adhanPill: TextView
    private lateinit var remindPill: TextView
    private lateinit var status: TextView
    private lateinit var data: PrayerData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installCrashScreen()
        Themes.apply(this)
        data = PrayerData(assets)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(14), dp(20), dp(14), dp(14))
        }
        root.addView(text(getString(R.string.app_name), 24f))
        root.addView(button("استوديو الفيديو") { open(StudioActivity::class.java) })
        root.addView(button("استماع وقراءة") { startActivityForResult(Intent(this, PickerActivity::class.java), REQ_LISTEN) })
        root.addView(button("تنزيل التلاوة") { open(DownloadsActivity::class.java) })
        root.addView(button("السبحة") { open(TasbihActivity::class.java) })
        root.addView(button("اتجاه القبلة") { open(QiblaActivity::class.java) })

        root.addView(text("مواقيت الصلاة", 20f))
        cityPill = pill { pickCity() }
        methodPill = pill { pickMethod() }
        root.addView(row(cityPill, methodPill))
        times = text("", 17f)
        next = text("", 15f)
        root.addView(times)
        root.addView(next)

        root.addView(text("الأذان", 20f))
        adhanPill = pill { if (Adhan.isOn(this)) Adhan.disable(this) else Adhan.enable(this); refresh() }
        remindPill = pill { Adhan.setRemind(this, !Adhan.remindOn(this)); Adhan.schedule(this); refresh() }
        root.addView(row(adhanPill, remindPill))
        root.addView(row(
            pill("وقت التذكير") { choose("التذكير قبلها بكام دقيقة", listOf(5, 10, 15, 20, 30)) { Adhan.setLead(this, it); Adhan.schedule(this) } },
            pill("سرعة الأذان") { choose("السرعة", listOf(80, 90, 100, 110, 120)) { Adhan.setSpeed(this, it / 100f) } },
            pill("صوت المؤذن") { pickVoice() }))
        root.addView(row(
            pill("جرّب بعد ١٠ ثواني") { Adhan.scheduleTest(this, 10); refresh() },
            pill("أوقف الأذان") { Adhan.stopNow(this); refresh() }))
        status = text("", 14f)
        root.addView(status)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Themes.color(context, R.attr.cBg))
            addView(root)
        })
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_LISTEN && resultCode == RESULT_OK && data != null)
            startActivity(Intent(this, ListenActivity::class.java).putExtras(data))
    }

    private fun installCrashScreen() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext, previous))
    }

    /** Opens CrashActivity (its own process) with the stack trace, then lets the previous handler end the app. */
    private class CrashHandler(val app: android.content.Context, val previous: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            app.startActivity(Intent(app, CrashActivity::class.java)
                .putExtra(CrashActivity.EXTRA_TRACE, android.util.Log.getStackTraceString(e))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            previous?.uncaughtException(t, e)
        }
    }

    private fun refresh() {
        val prefs = Adhan.prefs(this)
        cityPill.text = "المدينة: " + data.city(prefs.getString(Adhan.KEY_CITY, "القاهرة") ?: "القاهرة").name
        methodPill.text = "الطريقة: " + data.method(prefs.getString(Adhan.KEY_METHOD, "egyptian") ?: "egyptian").label
        times.text = Adhan.timesFor(this, Calendar.getInstance()).joinToString("\n") { (name, c) -> name + "  " + clock(c) }
        next.text = Adhan.nextPrayer(this)?.let { (name, c) -> "الصلاة الجاية: $name ${clock(c)}" } ?: ""
        adhanPill.text = if (Adhan.isOn(this)) "الأذان شغّال ✓" else "الأذان متوقّف"
        remindPill.text = if (Adhan.remindOn(this)) "تذكير قبلها بـ${Arabic.num(Adhan.leadMinutes(this))} دقيقة ✓" else "التذكير متوقّف"
        status.text = Adhan.status(this)
    }

    private fun clock(c: Calendar) = PrayerTimes.arabicTime(c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0)

    private fun pickCity() = pickSetting("اختار المدينة", Adhan.KEY_CITY, data.cities.map { it.name to it.name })

    private fun pickMethod() = pickSetting("طريقة الحساب", Adhan.KEY_METHOD, data.methods.map { it.label to it.key })

    private fun pickSetting(title: String, key: String, choices: List<Pair<String, String>>) {
        AlertDialog.Builder(this).setTitle(title).setItems(choices.map { it.first }.toTypedArray()) { _, i ->
            Adhan.prefs(this).edit().putString(key, choices[i].second).apply()
            changed()
        }.show()
    }

    private fun changed() {
        if (Adhan.isOn(this)) Adhan.schedule(this)
        refresh()
    }

    private fun choose(title: String, values: List<Int>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setItems(values.map { Arabic.num(it) }.toTypedArray()) { _, i ->
            onPick(values[i]); refresh()
        }.show()
    }

    private fun pickVoice() {
        val voices = AdhanVoice.all
        val current = AdhanVoice.current(this).key
        val items = voices.map {
            (if (it.key == current) "✓ " else "") + it.name + " — " + it.mosque + " (" + AdhanVoice.sizeMb(it) + " ميجا)" +
                if (AdhanVoice.ready(this, it)) " • جاهز" else " • محتاج تنزيل"
        }
        AlertDialog.Builder(this).setTitle("صوت المؤذن").setItems(items.toTypedArray()) { _, i ->
            val v = voices[i]
            if (AdhanVoice.ready(this, v)) { AdhanVoice.set(this, v.key); toast("الصوت: " + v.name); return@setItems }
            AlertDialog.Builder(this).setTitle(v.name).setMessage("هينزل حوالي ${AdhanVoice.sizeMb(v)} ميجا")
                .setPositiveButton("نزّل") { _, _ ->
                    toast("بنزّل الصوت…")
                    AdhanVoice.download(this, v) { err ->
                        runOnUiThread {
                            if (err == null) { AdhanVoice.set(this, v.key); toast("الصوت جاهز: " + v.name) } else toast(err)
                        }
                    }
                }.setNegativeButton("إلغاء", null).show()
        }.show()
    }

    private fun open(cls: Class<*>) = startActivity(Intent(this, cls))

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(s: String, size: Float) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(Themes.color(context, R.attr.cInk))
        setPadding(dp(4), dp(10), dp(4), dp(6))
    }

    private fun button(label: String, onClick: () -> Unit) = text(label, 18f).apply {
        setBackgroundResource(R.drawable.card_bg)
        setPadding(dp(14), dp(14), dp(14), dp(14))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
        setOnClickListener { onClick() }
    }

    private fun pill(label: String = "", onClick: () -> Unit) = text(label, 14f).apply {
        setBackgroundResource(R.drawable.pill_outline)
        setPadding(dp(10), dp(8), dp(10), dp(8))
        setOnClickListener { onClick() }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }) }
    }

    companion object {
        private const val REQ_LISTEN = 1
    }
}
