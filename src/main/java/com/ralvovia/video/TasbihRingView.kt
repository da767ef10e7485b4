package com.ralvovia.video

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

/**
 * The tasbih ring: a track circle with an arc filled to count % target of target (full at each completed
 * round), the dhikr text and the count in its centre. With animate the arc eases to its new value.
 */
class TasbihRingView(context: Context) : View(context) {
    private var fraction = 0f
    private var count = 0
    private var text = ""
    private var animator: ValueAnimator? = null
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Themes.color(context, R.attr.cLine) }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = Themes.color(context, R.attr.cAccent)
    }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Themes.color(context, R.attr.cDim) }
    private val number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Themes.color(context, R.attr.cInk); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    fun setProgress(count: Int, target: Int, text: String, animate: Boolean) {
        this.count = count
        this.text = text
        val to = when {
            target <= 0 -> 0f
            count > 0 && count % target == 0 -> 1f
            else -> (count % target) / target.toFloat()
        }
        animator?.cancel()
        if (animate) {
            animator = ValueAnimator.ofFloat(fraction, to).setDuration(250).apply {
                addUpdateListener { fraction = it.animatedValue as Float; invalidate() }
                start()
            }
        } else {
            fraction = to
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        val stroke = size * 0.06f
        track.strokeWidth = stroke
        arc.strokeWidth = stroke
        val box = RectF((width - size) / 2 + stroke, (height - size) / 2 + stroke, (width + size) / 2 - stroke, (height + size) / 2 - stroke)
        canvas.drawOval(box, track)
        if (fraction > 0f) canvas.drawArc(box, -90f, 360f * fraction, false, arc)
        number.textSize = size * 0.2f
        canvas.drawText(Arabic.num(count), width / 2f, height / 2f + size * 0.2f, number)
        label.textSize = size * 0.065f
        val w = (box.width() * 0.7f).toInt().coerceAtLeast(1)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, label, w).setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(3).build()
        canvas.save()
        canvas.translate((width - w) / 2f, height / 2f - layout.height - size * 0.02f)
        layout.draw(canvas)
        canvas.restore()
    }
}
