/*
 * Keeps a fixed list of adhan reciters, stores the chosen key in Adhan.prefs, and downloads
 * reciters that lack an asset into filesDir/adhan. A voice is usable only when it is bundled or
 * its file on disk has exactly the listed byte count. The ready, current and download methods all
 * rely on that size check. The source method then gives either an asset path or an absolute file
 * path for playback.
 */
package com.ralvovia.video

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * AdhanVoice — اختيار صوت الأذان
 * ─────────────────────────────────────────
 * لائحة القرّاء، والمختار بيتحفظ في الإعدادات تحت KEY. القرّاء بينزلوا عند الطلب
 * والملف مبيتعتمدش غير لو حجمه مطابق للحجم المكتوب في اللائحة.
 */
object AdhanVoice {

    /**
     * The bytes field is the exact expected size. Both the fetched data and the file on disk are
     * compared against it byte for byte.
     */
    data class Voice(val key: String, val name: String, val mosque: String,
                     val asset: String?, val url: String?, val bytes: Long) {
        /**
         * Any voice with an asset path counts as bundled and skips the download, whatever url
         * holds.
         */
        val bundled: Boolean get() = asset != null
    }

    const val KEY = "adhan_voice"

    /**
     * Order matters: the first entry is what current falls back to.
     */
    val all = listOf(
        // قرّاء بينزلوا عند الطلب مع تأكيد الحجم.
        Voice("khashoggi",  "عبد الرحمن خاشقجي", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-khashoggi-96k-29515a11.mp3",    2229701),
        Voice("bukhari",    "عصام حسن بخاري", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-bukhari-96k-78dd16cc.mp3",      2439099),
        Voice("afifi",      "أحمد محمد عفيفي", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-afifi-96k-b47d7340.mp3",        2575771),
        Voice("sharif",     "أنس بن نذير شريف", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-sharif-96k-7e4264c3.mp3",       2630942),
        Voice("dewali",     "سامي محمد ديولي", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-dewali-96k-12f74706.mp3",       2706802),
        Voice("noman",      "فيصل بن عبد الملك نعمان", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-noman-96k-ec2d3bb7.mp3",        2865417),
        Voice("hunaini",    "عبد الله حطاب حنيني", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-hunaini-96k-b169a2e1.mp3",      2996761),
        Voice("surahyhi",   "عبد المجيد السريحي", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-surahyhi-96k-0a02c148.mp3",     3146286),
        Voice("sunbul",     "عمر نبيل سنبل", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-sunbul-96k-0729ec4a.mp3",       3637492),
        Voice("katib",      "عادل عبد الرحمن الكتبي", "المسجد النبوي", null,
            "https://media.example/adhan/adhan-katib-96k-77d77efa.mp3",        3832784),
        Voice("haddad",     "أحمد الحداد", "مصر", null,
            "https://media.example/adhan/adhan-haddad-128k-b9e1ebb1.mp3",      2477560),
        Voice("dhahabi",    "عبد الله الذهبي", "مصر", null,
            "https://media.example/adhan/adhan-dhahabi-128k-1ab79c2a.mp3",     4352156),
        Voice("aburahiq",   "إبراهيم جبر أبو رحيق", "مصر", null,
            "https://media.example/adhan/adhan-aburahiq-128k-0b3ebfda.mp3",    4708955),
        Voice("tukhi",      "محمود الطوخي", "مسجد الرفاعي، القاهرة", null,
            "https://media.example/adhan/adhan-tukhi-128k-7ee3e7e5.mp3",       3174554),
        Voice("ahmedali",   "أحمد علي", "مصر", null,
            "https://media.example/adhan/adhan-ahmedali-128k-9204b19f.mp3",    3370652),
        Voice("abdulbasit", "عبد الباسط عبد الصمد", "مصر", null,
            "https://media.example/adhan/adhan-abdulbasit-320k-4da254fe.mp3",  11_744_593)
    )

    fun current(ctx: Context): Voice {
        // With nothing stored, the key "mulla" is used. It matches no entry here, so the lookup
        // below yields all[0].
        val k = Adhan.prefs(ctx).getString(KEY, "mulla") ?: "mulla"
        var v = all.firstOrNull { it.key == k } ?: all[0]
        // لو القارئ المختار لسه مش جاهز → ارجع لأول قارئ في اللائحة.
        if (!ready(ctx, v)) v = all[0]
        return v
    }

    /** القارئ جاهز للاستخدام؟ (المضمّن دايماً، والمنزّل لما يكتمل (حجم مطابق)). */
    fun ready(ctx: Context, v: Voice): Boolean =
        if (v.bundled) true else file(ctx, v).let { it.exists() && it.length() == v.bytes }
    fun set(ctx: Context, key: String) { Adhan.prefs(ctx).edit().putString(KEY, key).apply() }
    /**
     * Each voice maps to filesDir/adhan/<key>.mp3. This is the same path that ready checks and
     * download writes.
     */
    fun file(ctx: Context, v: Voice): File = File(File(ctx.filesDir, "adhan"), "${v.key}.mp3")
    /**
     * Converts bytes to MiB with one decimal, using Locale.US so the decimal dot stays fixed. For
     * example, 2229701 / 1048576 ≈ 2.13, which gives "2.1".
     */
    fun sizeMb(v: Voice): String = String.format(Locale.US, "%.1f", v.bytes / 1_048_576.0)

    /** مصدر تشغيل الأذان ({bundled, ref}): مسار الـ asset للمضمّن، أو مسار الملف المنزّل. */
    fun source(ctx: Context, v: Voice): Pair<Boolean, String> = Pair(v.bundled,
        if (v.bundled) v.asset ?: "audio/adhan/mulla.mp3" else file(ctx, v).absolutePath)

    /** ينزّل الصوت في thread مع تأكيد الحجم — onDone بياخد null لو نجح، أو رسالة الخطأ. */
    fun download(ctx: Context, v: Voice, onDone: (err: String?) -> Unit) {
        // With no url, onDone runs at once on the caller's thread. Otherwise it runs on the worker
        // thread below, so UI work inside it must be posted back.
        val src = v.url ?: run { onDone("مفيش رابط"); return }
        Thread {
            try {
                val c = (URL(src).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 120000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "muslim-app/1.0")
                }
                // The whole response is held in memory before anything is written, so a failed
                // read leaves no file behind.
                val data = c.inputStream.use { it.readBytes() }
                // تأكيد الحجم يساوي المكتوب في اللائحة: لو مطابق بنعتمد الملف، غير كده نرفضه.
                if (data.size.toLong() != v.bytes) { onDone("الملف اللي نزل مش مطابق (${data.size} بدل ${v.bytes} بايت) — مش هعتمده"); return@Thread }
                val f = file(ctx, v); f.parentFile?.mkdirs()
                // Writing to a .part file first keeps ready from seeing a half-written mp3 under
                // the final name.
                val tmp = File(f.parentFile, "${v.key}.part"); tmp.writeBytes(data)
                // If the rename fails, the data is written straight to the final file and the
                // temporary one is deleted.
                if (!tmp.renameTo(f)) { f.writeBytes(data); tmp.delete() }
                onDone(null)
            } catch (e: Exception) { onDone(e.message ?: "مش قادر أنزّل") }
        }.start()
    }
}
