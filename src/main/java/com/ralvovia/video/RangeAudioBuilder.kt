/*
 * Turns a range of ayahs from one surah into one continuous mono WAV track, plus each ayah's start
 * and end time in milliseconds. build first looks in the track folder for a finished track and its
 * JSON timing file. If none is found, it makes sure every ayah's MP3 is on disk, either through
 * the optional AyahCache or through its own parallel downloader. Each file is decoded with
 * MediaExtractor and MediaCodec, mixed to mono, resampled to SR, passed through PcmTools and
 * appended to a WavWriter, and the frame counts before and after each append become that ayah's
 * times. Finally the timings are saved as JSON and older tracks are pruned.
 */
package com.ralvovia.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * يبني تلاوة متواصلة لمدى من الآيات (مثلاً من الآية 50 إلى 110):
 *
 *  1) يحمّل ملفّ صوت كل آية من everyayah.com ويحفظها في الكاش.
 *  2) يفكّ ضغط صوت كل آية (MediaCodec) ويُحوِّله إلى عيّنات خام.
 *  3) يشذّب الصمت المحيط بكل آية، يضيف تلاشياً خفيفاً على الأطراف،
 *     وينسج كل شيء في ملفّ WAV واحد متتابع.
 *  4) يُرجِع مسارَ ملفّ الصوت + جدولاً بأزمنة بداية ونهاية كل آية
 *     (بالميلي-ثانية) ليتزامن معها نصّها على الفيديو.
 *
 * الناتج يُحفظ في الكاش، فلا حاجة للإنترنت عند البناء الثاني لنفس المدى.
 */
class RangeAudioBuilder(private val cacheDir: File, private val ayahCache: AyahCache? = null) {

    /**
     * Result of build: the WAV file and parallel start and end arrays, one entry per ayah in
     * order. An ayah with no audio gets a start equal to its end. The empty cache-only result has
     * zero-length arrays and count 0.
     */
    class Built(
        val file: File,
        /** بدايات الآيات (ميلي ثانية) */
        val starts: IntArray,
        /** نهايات الآيات (ميلي ثانية) */
        val ends: IntArray,
        val count: Int = 0
    )

    /** نحتفظ بأحدث 3 مقاطع WAV فقط (مع ملفات JSON المرافقة) لتفادي امتلاء التخزين */
    private fun trimOldTracks(trackDir: File) {
        /**
         * listFiles returns null when the folder can't be read, and then nothing is pruned.
         */
        val wavs = trackDir.listFiles { f -> f.name.endsWith(".wav") } ?: return
        /**
         * Sorted newest first by modification time, so every WAV after the first MAX_TRACKS_KEPT
         * is deleted. build calls this right after writing, so the track just built counts toward
         * the kept ones.
         */
        for (old in wavs.sortedByDescending { it.lastModified() }.drop(MAX_TRACKS_KEPT)) {
            old.delete()
            // Each WAV's timing table shares its base name, so it is removed along with it.
            val jsonSidecar = File(old.absolutePath.removeSuffix(".wav") + ".json")
            jsonSidecar.delete()
        }
    }

    companion object {
        /**
         * Output sample rate for the whole track. Decoded audio at any other rate is resampled to
         * it, and ms() converts frame counts with it.
         */
        const val SR = 44100
        private const val HOLD = 20
        private const val THRESH = 300
        private const val EVERYAYAH = "https://everyayah.com/data/"
        private const val MAX_TRACKS_KEPT = 3
    }

    /**
     * Zero-pads both numbers to three digits, e.g. surah 2, ayah 7 gives <reciter>_002007.mp3. The
     * remote file name uses the same padded code without the reciter prefix.
     */
    private fun ayahFileName(reciter: String, surah: Int, ayah: Int): String =
        String.format(Locale.US, "%s_%03d%03d.mp3", reciter, surah, ayah)

    /**
     * @onStep يُستدعى بالتقدّم: onStep(done, total, "وصف")
     */
    fun build(
        reciter: String,
        surah: Int,
        from: Int,
        to: Int,
        cachedOnly: Boolean = false,
        onStep: (Int, Int, String) -> Unit
    ): Built {
        // Rejects reversed ranges and ayah numbers below 1 before anything touches disk or
        // network.
        if (to < from || from < 1) throw IllegalArgumentException("مدى غير صحيح")
        // في وضع الكاش فقط: نبني من أطول بادئة موجودة في كاش الآيات، أو نرجّع نتيجة فاضية لو مفيش
        val to: Int = if (cachedOnly) {
            // Cache-only mode never downloads. With no AyahCache, or when the cache reports no
            // cached prefix, it returns the empty result instead of throwing.
            val cache = ayahCache ?: return Built(File(""), IntArray(0), IntArray(0), 0)
            val available = cache.cachedPrefix(reciter, surah, from, to)
            if (available == 0) return Built(File(""), IntArray(0), IntArray(0), 0)
            // Shrinks the range to the cached prefix, e.g. from 50 with 12 cached ayahs gives to =
            // 61, so the file names below describe the shortened range.
            from + available - 1
        } else to
        val n = to - from + 1

        // Rough bound of 6 s of 16-bit audio per ayah, i.e. 529,200 bytes each: 990 ayahs pass and
        // 991 exceed the 524,288,000-byte limit.
        if (n * 6L * SR * 2L > 500L * 1024 * 1024) // ~6ث/آية كحد أقصى تخميني
            throw IOException("المدى طويل جدًا على التطبيق")

        val ayahDir = File(cacheDir, "ayah").apply { mkdirs() }
        val trackDir = File(cacheDir, "track").apply { mkdirs() }
        // Track files are keyed by reciter, surah and range, e.g. surah 2 from 50 to 110 becomes
        // <reciter>_s002_050_110.wav, so a repeat request finds them.
        val out = File(trackDir, name(reciter, surah, from, to, "wav"))
        val outJson = File(trackDir, name(reciter, surah, from, to, "json"))

        // A finished track is reused only if the WAV is larger than a bare 44-byte header and the
        // JSON holds exactly n starts and n ends. Any parse error falls through to a full rebuild.
        if (out.exists() && out.length() > 44 && outJson.exists()) {
            try {
                val j = JSONObject(outJson.readText())
                val sr = j.getJSONArray("starts")
                val er = j.getJSONArray("ends")
                if (sr.length() == n && er.length() == n) {
                    val oldStarts = IntArray(n) { sr.getInt(it) }
                    val oldEnds = IntArray(n) { er.getInt(it) }
                    return Built(out, oldStarts, oldEnds, n)
                }
            } catch (_: Exception) { }
        }

        // 1) تأكد أن كل ملفّات الآيات موجودة (تحميل متوازٍ لو ناقصة)
        if (ayahCache != null) {
            // كاش دائم: يجلب الناقص ويحدّث مؤشّر التقدم
            ayahCache.ensure(reciter, surah, from, to) { done, total ->
                onStep(done, total, "بنزّل التلاوة $done من $total")
            }
        } else {
            // Without an AyahCache, files go to the local ayah folder and the step callback
            // reports download progress.
            downloadAll(reciter, surah, from, to, ayahDir, onStep)
        }

        val starts = ArrayList<Int>(n)
        val ends = ArrayList<Int>(n)
        // The writer is closed in finally, so the file is finished even if an ayah throws midway.
        val wav = WavWriter(out, SR)
        try {
            for (ayah in from..to) {
                onStep(ayah - from + 1, n, "بجهّز الآية ${ayah - from + 1} من $n")
                // Uses the AyahCache location when it gives one, otherwise the local ayah folder.
                val file = ayahCache?.fileFor(reciter, surah, ayah)
                    ?: File(ayahDir, ayahFileName(reciter, surah, ayah))

                // Files of 1000 bytes or less, like rejected downloads, and any decode failure
                // yield an empty clip, so one bad ayah doesn't stop the track.
                val pcm = if (file.exists() && file.length() > 1000) {
                    try { decodeMono(file) } catch (_: Exception) { ShortArray(0) }
                } else ShortArray(0)   // آية فشل تحميلها → مقطع فارغ (لا يكسر الباقي)

                // شذّب الصمت المحيط + أضف لمسة تلاشٍ لتفادي أي "تكّة" عند الوصل
                val trimmed = PcmTools.trimSilence(pcm, THRESH, HOLD)
                val clean = PcmTools.fadeEdges(trimmed, SR, 6)

                // Times come from the running frame count before and after the append, so each
                // ayah starts where the previous one ended; e.g. 88,200 frames written is 2000 ms.
                val s = ms(wav.frameCount)
                if (clean.isNotEmpty()) wav.append(clean)
                val e = ms(wav.frameCount)
                starts.add(s)
                ends.add(e)
            }
        } finally {
            wav.close()
        }

        val j = JSONObject()
        j.put("starts", JSONArray(starts))
        j.put("ends", JSONArray(ends))
        // The JSON is written only after the WAV is closed, and its presence is part of the reuse
        // check above.
        outJson.writeText(j.toString())
        trimOldTracks(trackDir)
        return Built(out, starts.toIntArray(), ends.toIntArray(), n)
    }

    // ------------------------------------------------------------- تحميل

    private fun downloadAll(
        reciter: String, surah: Int, from: Int, to: Int, dir: File,
        onStep: (Int, Int, String) -> Unit
    ) {
        val total = to - from + 1
        // Four worker threads download in parallel, so the progress callback runs on those threads
        // rather than the caller's.
        val pool = Executors.newFixedThreadPool(4)
        val failReasons = Collections.synchronizedList(ArrayList<String>())
        val doneCount = AtomicInteger(0)
        try {
            (from..to).map { ayah ->
                pool.submit<Unit> {
                    val f = File(dir, ayahFileName(reciter, surah, ayah))
                    // Existing files over 1000 bytes count as done without any network access.
                    if (!f.exists() || f.length() <= 1000) {
                        try {
                            val code = String.format(Locale.US, "%03d%03d.mp3", surah, ayah)
                            download(EVERYAYAH + reciter + "/" + code, f)
                        } catch (e: Exception) {
                            // Per-ayah failures are collected rather than thrown, so a partial
                            // download still yields a track with empty clips.
                            failReasons.add(describe(e))
                        }
                    }
                    // The counter is atomic because tasks finish concurrently. Progress values can
                    // reach the callback out of order.
                    val finished = doneCount.incrementAndGet()
                    onStep(finished, total, "بنزّل التلاوة $finished من $total")
                }
            }.forEach { it.get() } // انتظر الجميع
        } finally {
            pool.shutdown()
        }
        // لو فشلت كل الآيات → رجّع سبب واضح بالعربي بدل رسالة غامضة
        if (failReasons.size == total) {
            throw IOException("مش قادر أنزّل التلاوة: " +
                (failReasons.firstOrNull() ?: "خطأ غير معروف"))
        }
    }

    /**
     * Maps common network exceptions to readable Arabic messages. Other exceptions give their
     * message or their class name.
     */
    private fun describe(e: Exception): String = when (e) {
        is java.net.UnknownHostException ->
            "مفيش اتصال بالإنترنت (اسم السيرفر مش معروف)"
        is java.net.SocketTimeoutException ->
            "السيرفر مش بيرد (انتهت المهلة)"
        is javax.net.ssl.SSLException ->
            "مشكلة في الاتصال الآمن: ${e.message ?: ""}"
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun download(urlStr: String, dest: File) {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            // 15 s to connect, and 20 s per blocking read.
            connectTimeout = 15000
            readTimeout = 20000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Noor/1.4 (Android)")
            setRequestProperty("Accept", "audio/mpeg,audio/*;q=0.9,*/*;q=0.8")
        }
        try {
            // A 404 and other non-200 codes become IOExceptions with distinct messages, which
            // downloadAll catches per ayah.
            val code = conn.responseCode
            if (code == 404) throw IOException("الملف مش موجود على السيرفر (404) — يمكن القارئ مش عنده الملف ده")
            if (code != 200) throw IOException("السيرفر رد بكود HTTP $code")
            // Downloading into a .part file keeps an interrupted transfer from leaving a partial
            // MP3 under the final name.
            val tmp = File(dest.absolutePath + ".part")
            conn.inputStream.use { ins ->
                tmp.outputStream().use { outs -> ins.copyTo(outs, 32 * 1024) }
            }
            // Bodies under 1000 bytes are discarded, matching the size threshold used when
            // checking existing files.
            if (tmp.length() < 1000) { tmp.delete(); throw IOException("ملف صغير") }
            // If the rename fails, the temp file is copied over the destination and then removed.
            if (!tmp.renameTo(dest)) { dest.delete(); tmp.copyTo(dest, true); tmp.delete() }
        } finally {
            conn.disconnect()
        }
    }

    // ------------------------------------------------------------- فكّ ضغط وتحويل

    /** يفكّ ملف mp3 إلى عيّنات ‎16-bit mono بمعدّل 44100Hz (مع تحويل المعدّل لو لزم) */
    private fun decodeMono(file: File): ShortArray {
        val extractor = MediaExtractor()
        // Setup failures free what was made before they pass on; the finally below covers decoding.
        try { extractor.setDataSource(file.absolutePath) } catch (e: Exception) { extractor.release(); throw e }
        var audioIndex = -1
        var format: MediaFormat? = null
        // Picks the first track whose MIME type starts with audio/; tracks without a MIME type are
        // skipped.
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) { audioIndex = i; format = f; break }
        }
        if (format == null) { extractor.release(); throw IOException("مفيش مسار صوت") }
        extractor.selectTrack(audioIndex)

        val mime = format.getString(MediaFormat.KEY_MIME)!!
        val codec = try { MediaCodec.createDecoderByType(mime) } catch (e: Exception) { extractor.release(); throw e }
        try { codec.configure(format, null, null, 0); codec.start() }
        catch (e: Exception) { codec.release(); extractor.release(); throw e }

        val out = ShortSink()
        // Defaults used until the decoder reports INFO_OUTPUT_FORMAT_CHANGED with the real rate
        // and channel count.
        var sampleRate = SR
        var channels = 2

        val info = MediaCodec.BufferInfo()
        // True while input remains to be fed; cleared once end-of-stream has been queued.
        var inputLeft = true
        var outDone = false

        try {
            while (!outDone) {
                if (inputLeft) {
                    // Input and output are handled in one loop with 10 ms timeouts, so neither
                    // side blocks the other indefinitely.
                    val idx = codec.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val buf = codec.getInputBuffer(idx)!!
                        val size = extractor.readSampleData(buf, 0)
                        // A negative size means the extractor is exhausted. An empty buffer
                        // flagged END_OF_STREAM tells the codec to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputLeft = false
                        } else {
                            codec.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val idx = codec.dequeueOutputBuffer(info, 10_000)
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (idx >= 0) {
                    // Bytes from offset to offset+size are read as native-order 16-bit samples,
                    // interleaved by channel.
                    if (info.size > 0) {
                        val buf = codec.getOutputBuffer(idx)!!
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        val sb = buf.order(ByteOrder.nativeOrder()).asShortBuffer()
                        val chunk = ShortArray(sb.remaining())
                        sb.get(chunk)
                        out.append(chunk)
                    }
                    codec.releaseOutputBuffer(idx, false)
                    // The loop ends only when an output buffer carries the end-of-stream flag.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outDone = true
                }
            }
        } finally {
            // stop may throw if the codec is in an error state. release must still run so the
            // codec and extractor are freed.
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            extractor.release()
        }

        // حوّل لموحّد القناة (mono) ثم وحّد معدّل العيّنات لـ 44100
        var mono = PcmTools.downmixToMono(out.toArray(), channels)
        // Downmixing first means interpolation runs on a single channel.
        if (sampleRate != SR) mono = resample(mono, sampleRate, SR)
        return mono
    }

    /** مُخزّن PCM يكبر تلقائياً (تكرار المضاعفة) بدل قائمة بطيئة */
    class ShortSink {
        private var buf = ShortArray(65536)
        private var size = 0
        fun append(chunk: ShortArray) {
            // Capacity doubles until the data fits, e.g. 65,536 with 60,000 used and a
            // 10,000-sample chunk grows to 131,072.
            if (size + chunk.size > buf.size) {
                var cap = buf.size
                while (cap < size + chunk.size) cap *= 2
                buf = buf.copyOf(cap)
            }
            System.arraycopy(chunk, 0, buf, size, chunk.size)
            size += chunk.size
        }
        /**
         * Returns a copy trimmed to the written length, not the whole backing array.
         */
        fun toArray(): ShortArray = buf.copyOf(size)
    }

    private fun resample(src: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        // Empty input or a non-positive source rate returns the input unchanged.
        if (src.isEmpty() || fromRate <= 0) return src
        val ratio = fromRate.toDouble() / toRate.toDouble()
        // ratio is source samples per output sample, e.g. 22,050 to 44,100 gives 0.5, which
        // doubles the length.
        val outLen = (src.size / ratio).toInt()
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            val pos = i * ratio
            // Linear interpolation: at ratio 0.5, output 3 sits at position 1.5 and averages
            // src[1] and src[2]. Indices are clamped so the last sample is never read past.
            val idx = pos.toInt().coerceIn(0, src.size - 1)
            val next = minOf(idx + 1, src.size - 1)
            val frac = pos - idx
            val v = src[idx] * (1 - frac) + src[next] * frac
            out[i] = v.toInt().toShort()
        }
        return out
    }

    // ------------------------------------------------------------- أدوات

    private fun ms(frames: Long): Int = (frames * 1000L / SR).toInt()
    /**
     * WAV and JSON share this pattern, so each pair has the same base name and trimOldTracks can
     * find the sidecar.
     */
    private fun name(reciter: String, surah: Int, from: Int, to: Int, ext: String) =
        String.format(Locale.US, "%s_s%03d_%03d_%03d.%s", reciter, surah, from, to, ext)
}
