package com.ralvovia.video

import kotlin.math.abs

/** 16-bit PCM helpers for the range track: mono mix, silence trimming and edge fades. */
object PcmTools {
    /** Averages each frame's channels into one sample. */
    fun downmixToMono(interleaved: ShortArray, channels: Int): ShortArray {
        if (channels <= 1) return interleaved
        return ShortArray(interleaved.size / channels) { f ->
            var sum = 0
            for (c in 0 until channels) sum += interleaved[f * channels + c]
            (sum / channels).toShort()
        }
    }

    /**
     * Drops leading and trailing samples below the threshold; sound starts at the first run of holdFrames
     * loud samples and ends after the last such run, so a lone click does not count.
     */
    fun trimSilence(pcm: ShortArray, threshold: Int, holdFrames: Int): ShortArray {
        val hold = holdFrames.coerceAtLeast(1)
        fun loudRunAt(i: Int) = i + hold <= pcm.size && (i until i + hold).all { abs(pcm[it].toInt()) >= threshold }
        val start = (0..pcm.size - hold).firstOrNull { loudRunAt(it) } ?: return ShortArray(0)
        val end = (pcm.size - hold downTo start).first { loudRunAt(it) } + hold
        return pcm.copyOfRange(start, end)
    }

    /** A linear fade in and out over ms at each edge. */
    fun fadeEdges(pcm: ShortArray, sampleRate: Int, ms: Int): ShortArray {
        val out = pcm.copyOf()
        val n = minOf(sampleRate * ms / 1000, out.size / 2)
        for (i in 0 until n) {
            val g = i / n.toFloat()
            out[i] = (out[i] * g).toInt().toShort()
            out[out.size - 1 - i] = (out[out.size - 1 - i] * g).toInt().toShort()
        }
        return out
    }
}
