/*
 * Paints the text layer of one recorded frame the way the studio preview places it: the title at
 * 12 % of the height, the ayah playing at that moment wrapped and centred at 46 % with its
 * "i / n" counter under it, and the reciter name at 94 %. Both recorders call draw per frame.
 */
package com.ralvovia.video

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

class RecordingFrames(
    val width: Int, val height: Int, val fps: Int,
    private val showSurah: Boolean, private val showReciter: Boolean,
    private val title: String, private val reciterName: String,
    private val texts: List<String>, private val starts: IntArray
) {
    private fun paint(sizeFrac: Float, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = width * sizeFrac
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        setShadowLayer(width * 0.006f, 0f, width * 0.002f, 0xCC000000.toInt())
    }
    private val titlePaint = paint(0.05f, true)
    private val ayahPaint = paint(0.058f)
    private val smallPaint = paint(0.034f)
    private val layouts = HashMap<Int, StaticLayout>()

    /** The last ayah whose start is at or before ms (the first one before any start). */
    fun indexAt(ms: Long): Int {
        var i = 0
        for (k in starts.indices) if (starts[k] <= ms) i = k
        return i.coerceAtMost((texts.size - 1).coerceAtLeast(0))
    }

    fun draw(canvas: Canvas, ms: Long) {
        if (showSurah && title.isNotBlank()) centred(canvas, title, titlePaint, 0.12f * height)
        if (texts.isNotEmpty()) {
            val i = indexAt(ms)
            val layout = layouts.getOrPut(i) {
                StaticLayout.Builder.obtain(texts[i], 0, texts[i].length, ayahPaint, (width * 0.88f).toInt())
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.25f).build()
            }
            val top = 0.46f * height - layout.height / 2f
            canvas.save()
            canvas.translate(width * 0.06f, top)
            layout.draw(canvas)
            canvas.restore()
            centred(canvas, "${Arabic.num(i + 1)} / ${Arabic.num(texts.size)}", smallPaint,
                top + layout.height + width * 0.02f + smallPaint.textSize / 2f)
        }
        if (showReciter && reciterName.isNotBlank()) centred(canvas, reciterName, smallPaint, 0.94f * height)
    }

    /** One line centred horizontally with its middle at y. */
    private fun centred(canvas: Canvas, text: String, p: TextPaint, y: Float) {
        val w = p.measureText(text)
        canvas.drawText(text, (width - w) / 2f, y - (p.ascent() + p.descent()) / 2f, p)
    }

    fun release() = layouts.clear()
}
