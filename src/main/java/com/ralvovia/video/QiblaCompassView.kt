/*
 * Draws a hand-made compass dial with tick marks, four Arabic direction letters and a triangular
 * qibla needle, all turned by the phone heading. update stores the heading, the qibla bearing and
 * the sensor flag, then invalidates. The next onDraw reads only those three fields. The paints are
 * built once from theme attributes when the view is constructed. Without a sensor, the needle is
 * drawn faded and a message appears below the centre.
 */
package com.ralvovia.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * بوصلة عربية مرسومة يدوياً تُظهر اتجاه القبلة بالنسبة لاتجاه الهاتف.
 * تأخذ ألوانها من ثيم التطبيق.
 */
class QiblaCompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var azimuth = 0f      // اتجاه الهاتف بالدرجات عن الشمال
    private var qibla = 136f      // زاوية القبلة بالنسبة للشمال
    private var hasSensor = true  // إن كانت حساسات الحركة متاحة فعلاً

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; color = Themes.color(context, R.attr.cLine)
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = Themes.color(context, R.attr.cLine)
    }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Themes.color(context, R.attr.cDim); textAlign = Paint.Align.CENTER; textSize = 34f
    }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Themes.color(context, R.attr.cAccent); style = Paint.Style.FILL
    }
    private val needleEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the accent's RGB and swaps its alpha for 0x33 (51/255, about 20% opacity), giving
        // a faded needle.
        color = (Themes.color(context, R.attr.cAccent) and 0x00FFFFFF) or 0x33000000; style = Paint.Style.FILL
    }
    private val hub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Themes.color(context, R.attr.cAccent); style = Paint.Style.FILL
    }

    fun update(azimuth: Float, qibla: Float, hasSensor: Boolean = true) {
        this.azimuth = azimuth
        this.qibla = qibla
        this.hasSensor = hasSensor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Radius is the smaller half-dimension minus a 12 px margin so the ring stroke fits; a
        // 400x600 view gives r = 188.
        val r = (minOf(cx, cy) - 12f)

        // الإطار الخارجي والتدريج
        canvas.drawCircle(cx, cy, r, ring)
        // 72 ticks at 5° steps; i = 0, 18, 36, 54 (0°, 90°, 180°, 270°) get 22 px ticks, the rest
        // 10 px.
        for (i in 0 until 72) {
            val big = i % 18 == 0
            val a = Math.toRadians((i * 5).toDouble())
            val r1 = r - if (big) 22f else 10f
            // Angles run clockwise from straight up: x adds sin, y subtracts cos because canvas y
            // grows downward, so 90° lands at the right.
            canvas.drawLine(
                cx + (sin(a) * r1).toFloat(), cy - (cos(a) * r1).toFloat(),
                cx + (sin(a) * r).toFloat(), cy - (cos(a) * r).toFloat(), tick,
            )
        }

        // الحروف العربية (ش ق ج غ) تدور مع التدوير لتبقى بمكانها الجغرافي
        fun rot(angle: Float) = angle - azimuth
        // With azimuth 90, north (0°) rotates to -90° and sits on the left, while east rotates to
        // 0° at the top.
        for ((label, ang) in listOf("ش" to 0f, "ق" to 90f, "ج" to 180f, "غ" to 270f)) {
            val a = Math.toRadians(rot(ang).toDouble())
            // The +12 px moves the text baseline down so each glyph sits roughly centred on its
            // point.
            canvas.drawText(label, cx + (sin(a) * (r - 46f)).toFloat(), cy - (cos(a) * (r - 46f)).toFloat() + 12f, letter)
        }

        // إبرة القبلة
        val qa = Math.toRadians(rot(qibla).toDouble())
        // With qibla 136 and azimuth 136, the rotated angle is 0 and the tip points straight up,
        // r-60 from centre.
        val tipX = cx + (sin(qa) * (r - 60f)).toFloat()
        val tipY = cy - (cos(qa) * (r - 60f)).toFloat()
        val tail = 40f
        // The tail end lies 40 px opposite the tip, joined to the centre by the line drawn below.
        val baseX = cx - (sin(qa) * tail).toFloat()
        val baseY = cy + (cos(qa) * tail).toFloat()
        // رأس السهم مثلث، والذيل خط من المركز
        val path = Path()
        path.moveTo(tipX, tipY)
        // Both base corners lie 18 px either side of the centre, perpendicular to the needle, so
        // the triangle's base passes through the hub.
        val pX = cx + (cos(qa) * 18).toFloat(); val pY = cy + (sin(qa) * 18).toFloat()
        val mX = cx - (cos(qa) * 18).toFloat(); val mY = cy - (sin(qa) * 18).toFloat()
        path.lineTo(pX, pY); path.lineTo(mX, mY); path.close()
        canvas.drawPath(path, if (hasSensor) needle else needleEdge)
        canvas.drawLine(cx, cy, baseX, baseY, ring)
        canvas.drawCircle(cx, cy, 8f, hub)

        if (!hasSensor) {
            // The letter paint is shared with the direction letters, so its size is restored to 34
            // after this draw.
            letter.textSize = 30f
            canvas.drawText("البوصلة مش متاحة", cx, cy + r * 0.45f, letter)
            // إرجاع حجم حروف الاتجاهات
            letter.textSize = 34f
        }
    }
}
