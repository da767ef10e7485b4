package com.ralvovia.video

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * The five daily prayer times from the sun's position (standard formulas): fajr and isha at the method's
 * twilight angles (isha as maghrib + ishaMinutes when the method gives minutes), asr at a shadow of one
 * object length, maghrib at sunset. Results are decimal local hours.
 */
object PrayerTimes {
    class Times(val fajr: Double, val dhuhr: Double, val asr: Double, val maghrib: Double, val isha: Double)

    fun compute(
        year: Int, month: Int, day: Int, lat: Double, lon: Double, tzHours: Double,
        fajrAngle: Double, ishaAngle: Double, ishaMinutes: Int
    ): Times {
        val jd = julian(year, month, day) - lon / (15.0 * 24.0)
        fun decl(t: Double) = sun(jd + t).first
        fun noon(t: Double) = fix(12.0 - sun(jd + t).second)
        // Hours from noon until the sun stands `angle` degrees below the horizon (negative: above).
        fun fromNoon(angle: Double, t: Double): Double {
            val d = decl(t)
            return deg(acos((-sin(rad(angle)) - sin(rad(d)) * sin(rad(lat))) / (cos(rad(d)) * cos(rad(lat))))) / 15.0
        }
        val shift = tzHours - lon / 15.0
        val dhuhr = noon(0.5)
        val fajr = noon(5 / 24.0) - fromNoon(fajrAngle, 5 / 24.0)
        val asrAngle = -deg(atan(1.0 / (1.0 + tan(rad(abs(lat - decl(13 / 24.0)))))))
        val asr = noon(13 / 24.0) + fromNoon(asrAngle, 13 / 24.0)
        val maghrib = noon(18 / 24.0) + fromNoon(0.833, 18 / 24.0)
        val isha = if (ishaMinutes > 0) maghrib + ishaMinutes / 60.0 else noon(18 / 24.0) + fromNoon(ishaAngle, 18 / 24.0)
        return Times(fajr + shift, dhuhr + shift, asr + shift, maghrib + shift, isha + shift)
    }

    /** A 12-hour clock time in Arabic-Indic digits, e.g. 13.5 gives "١:٣٠ م". */
    fun arabicTime(hours: Double): String {
        val total = ((hours * 60).roundToInt() % 1440 + 1440) % 1440
        val h = total / 60
        val m = total % 60
        return Arabic.num(if (h % 12 == 0) 12 else h % 12) + ":" + (if (m < 10) "٠" else "") + Arabic.num(m) +
            if (h < 12) " ص" else " م"
    }

    /** The sun's declination and the equation of time (hours) at Julian day jd. */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        val l = fixAngle(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)))
        val e = 23.439 - 0.00000036 * d
        val ra = fix(deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15.0)
        return deg(asin(sin(rad(e)) * sin(rad(l)))) to q / 15.0 - ra
    }

    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    private fun rad(d: Double) = d * Math.PI / 180.0
    private fun deg(r: Double) = r * 180.0 / Math.PI
    private fun fixAngle(a: Double) = a - 360.0 * floor(a / 360.0)
    private fun fix(h: Double) = h - 24.0 * floor(h / 24.0)
}
