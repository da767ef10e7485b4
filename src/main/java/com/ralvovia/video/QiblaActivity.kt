package com.ralvovia.video

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** The qibla compass for the stored city, turned by the rotation-vector sensor. */
class QiblaActivity : Activity(), SensorEventListener {
    private lateinit var compass: QiblaCompassView
    private var qibla = 0f
    private var sensors: SensorManager? = null
    private var rotation: Sensor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Themes.apply(this)
        val city = PrayerData(assets).city(Adhan.prefs(this).getString(Adhan.KEY_CITY, "القاهرة") ?: "القاهرة")
        qibla = QiblaMath.INSTANCE.bearing(city.lat, city.lon).toFloat()
        val km = QiblaMath.INSTANCE.distanceKm(city.lat, city.lon).roundToInt()
        sensors = getSystemService(SENSOR_SERVICE) as SensorManager?
        rotation = sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Themes.color(context, R.attr.cBg))
        }
        val info = TextView(this).apply {
            text = "${city.name}: القبلة ${Arabic.num(qibla.roundToInt())}° من الشمال — المسافة ${Arabic.num(km)} كم"
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(24, 48, 24, 24)
            setTextColor(Themes.color(context, R.attr.cInk))
        }
        compass = QiblaCompassView(this)
        root.addView(info)
        root.addView(compass, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        compass.update(0f, qibla, rotation != null)
    }

    override fun onResume() {
        super.onResume()
        rotation?.let { sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        sensors?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val m = FloatArray(9)
        val o = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(m, event.values)
        SensorManager.getOrientation(m, o)
        compass.update((Math.toDegrees(o[0].toDouble()).toFloat() + 360f) % 360f, qibla, true)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
