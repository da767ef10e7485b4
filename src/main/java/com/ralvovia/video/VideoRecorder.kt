/*
 * The Canvas recorder: each frame is drawn into a Bitmap, turned into YUV 4:2:0 and queued to an
 * H.264 encoder with its exact time; the WAV track is encoded to AAC first, and both are muxed into
 * an MP4. Mp4Sink and AacTrack are shared with GlRecorder. StudioActivity falls back to this path
 * when GlRecorder fails.
 */
package com.ralvovia.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VideoRecorder(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    class Result(val file: File, val durationMs: Long, val frames: Int)

    fun record(out: File, totalFrames: Int, audioFile: File, draw: (Canvas, Int) -> Unit,
               progress: (Int, Int) -> Unit): Result? {
        val audio = AacTrack.encode(audioFile)
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        var sink: Mp4Sink? = null
        try {
            sink = Mp4Sink(out, audio, fps)
            enc.configure(avcFormat(width, height, fps, bitrate,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val px = IntArray(width * height)
            for (i in 0..totalFrames) {
                val idx = inputIndex(enc, sink)
                if (i == totalFrames) {
                    enc.queueInputBuffer(idx, 0, 0, i * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    break
                }
                canvas.drawColor(Color.BLACK)
                draw(canvas, i)
                bmp.getPixels(px, 0, width, 0, 0, width, height)
                fillYuv(enc.getInputImage(idx) ?: throw IllegalStateException("no input image"), px)
                enc.queueInputBuffer(idx, 0, width * height * 3 / 2, i * 1_000_000L / fps, 0)
                sink.drain(enc, false)
                progress(i + 1, totalFrames)
            }
            sink.drain(enc, true)
            return sink.finish()
        } finally {
            try { enc.stop() } catch (_: Exception) {}
            enc.release()
            sink?.release()
        }
    }

    private fun inputIndex(enc: MediaCodec, sink: Mp4Sink): Int {
        repeat(500) {
            val i = enc.dequeueInputBuffer(10_000)
            if (i >= 0) return i
            sink.drain(enc, false)
        }
        throw IllegalStateException("الإنكودر مش بياخد فريمات")
    }

    /** BT.601 video range; each chroma sample comes from the top-left pixel of its 2×2 block. */
    private fun fillYuv(img: android.media.Image, px: IntArray) {
        val (yp, up, vp) = img.planes
        val y = yp.buffer; val u = up.buffer; val v = vp.buffer
        for (row in 0 until height) for (col in 0 until width) {
            val c = px[row * width + col]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            y.put(row * yp.rowStride + col * yp.pixelStride, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
            if (row % 2 == 0 && col % 2 == 0) {
                u.put(row / 2 * up.rowStride + col / 2 * up.pixelStride, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                v.put(row / 2 * vp.rowStride + col / 2 * vp.pixelStride, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
            }
        }
    }
}

internal fun avcFormat(w: Int, h: Int, fps: Int, bitrate: Int, color: Int): MediaFormat =
    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, color)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }

/** The muxer: adds the video track when the encoder reports its format, then the audio, then starts. */
internal class Mp4Sink(private val out: File, private val audio: AacTrack, private val fps: Int) {
    private val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val info = MediaCodec.BufferInfo()
    private var track = -1
    private var started = false
    var frames = 0

    /** Writes what the encoder has ready; with end set, waits until its end-of-stream buffer. */
    fun drain(enc: MediaCodec, end: Boolean) {
        var idle = 0
        while (true) {
            val i = enc.dequeueOutputBuffer(info, if (end) 10_000 else 0)
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return
                if (++idle > 500) throw IllegalStateException("الإنكودر ما خلّصش")
            } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(enc.outputFormat)
                val a = muxer.addTrack(audio.format)
                muxer.start()
                started = true
                for ((bytes, bi) in audio.samples) muxer.writeSampleData(a, ByteBuffer.wrap(bytes), bi)
            } else if (i >= 0) {
                val buf = enc.getOutputBuffer(i)!!
                if (started && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(track, buf, info)
                    frames++
                }
                enc.releaseOutputBuffer(i, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    fun finish(): VideoRecorder.Result? {
        if (!started || frames == 0) return null
        muxer.stop()
        started = false
        return VideoRecorder.Result(out, frames * 1000L / fps, frames)
    }

    fun release() {
        try { if (started) muxer.stop() } catch (_: Exception) {}
        muxer.release()
    }
}

/** A 16-bit PCM WAV file encoded to AAC in memory, ready to be written once the muxer starts. */
internal class AacTrack(val format: MediaFormat, val samples: List<Pair<ByteArray, MediaCodec.BufferInfo>>) {
    companion object {
        fun encode(wav: File): AacTrack = BufferedInputStream(FileInputStream(wav)).use { inp ->
            fun bytes(n: Int) = ByteArray(n).also { if (read(inp, it, n) < n) throw IllegalStateException("ملف الصوت ناقص") }
            val head = bytes(12)
            check(String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE") { "ملف الصوت مش WAV" }
            var rate = 0; var ch = 0; var left: Long
            while (true) {
                val hdr = ByteBuffer.wrap(bytes(8)).order(ByteOrder.LITTLE_ENDIAN)
                val id = String(hdr.array(), 0, 4)
                val len = hdr.getInt(4).toLong() and 0xFFFFFFFFL
                if (id == "data") { left = if (len == 0L) Long.MAX_VALUE else len; break }
                val body = ByteBuffer.wrap(bytes((len + (len and 1)).toInt())).order(ByteOrder.LITTLE_ENDIAN)
                if (id == "fmt ") {
                    ch = body.getShort(2).toInt(); rate = body.getInt(4)
                    check(body.getShort(14).toInt() == 16) { "الصوت لازم يكون 16 بت" }
                }
            }
            check(rate > 0 && ch > 0) { "ملف الصوت من غير fmt" }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            try {
                enc.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()
                val samples = ArrayList<Pair<ByteArray, MediaCodec.BufferInfo>>()
                val info = MediaCodec.BufferInfo()
                val chunk = ByteArray(16_384)
                var format: MediaFormat? = null
                var done = 0L; var inDone = false; var idle = 0
                while (true) {
                    if (!inDone) {
                        val i = enc.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val buf = enc.getInputBuffer(i)!!.apply { clear() }
                            val want = minOf(buf.remaining(), chunk.size, left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) / (2 * ch) * (2 * ch)
                            val n = read(inp, chunk, want)
                            val pts = done * 1_000_000L / rate
                            if (n <= 0) {
                                enc.queueInputBuffer(i, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true
                            } else {
                                buf.put(chunk, 0, n); enc.queueInputBuffer(i, 0, n, pts, 0)
                                done += n / (2 * ch); left -= n
                            }
                            idle = 0
                        }
                    }
                    val o = enc.dequeueOutputBuffer(info, 10_000)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) format = enc.outputFormat
                    else if (o >= 0) {
                        idle = 0
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val b = ByteArray(info.size)
                            enc.getOutputBuffer(o)!!.apply { position(info.offset); get(b) }
                            samples += b to MediaCodec.BufferInfo().apply { set(0, b.size, info.presentationTimeUs, info.flags) }
                        }
                        enc.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    } else if (++idle > 500) throw IllegalStateException("إنكودر الصوت وقف")
                }
                AacTrack(format ?: enc.outputFormat, samples)
            } finally {
                try { enc.stop() } catch (_: Exception) {}
                enc.release()
            }
        }

        private fun read(inp: java.io.InputStream, b: ByteArray, want: Int): Int {
            var n = 0
            while (n < want) { val r = inp.read(b, n, want - n); if (r < 0) break; n += r }
            return n
        }
    }
}
