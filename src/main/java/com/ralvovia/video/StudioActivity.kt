/*
 * Runs a full-screen studio that shows a muted background under on-screen ayah text, keeps that
 * text in step with a reciter's audio, and records both into an MP4. The background can be the
 * bundled clip, a gallery video, a template image or a built-in drawable. applySelection builds
 * the range audio on a worker thread guarded by buildToken, then startAudio creates the audio
 * player and an AyahTimeline. A 60 ms tick on the main handler maps the audio position to an ayah
 * index and repaints the overlay. startRecording copies the current texts, then on a worker thread
 * tries GlRecorder and falls back to VideoRecorder for each candidate size before showing a result
 * card with save and share. Settings live in fields and in the "studio" shared preferences, and
 * startVideo must run in onCreate before anything touches videoPlayer.
 */
package com.ralvovia.video

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * شاشة «سينمائي»: خلفية (فيديو/صورة/لون) فوقها الآيات متزامنة مع صوت القارئ،
 * ولوحة إعدادات للسورة والقارئ ومدى الآيات ومقاس الخرج، وتسجيل الفيديو.
 */
class StudioActivity : Activity() {

    /**
     * The three request codes tell the onActivityResult flows apart: REQ_PICK is the surah picker,
     * REQ_TEMPLATE is the template image import and REQ_VIDEO is the gallery video.
     */
    companion object {
        private const val BG_CLIP = "asset:///studio/background.mp4"
        private const val REQ_PICK = 101
        private const val REQ_TEMPLATE = 102
        private const val REQ_VIDEO = 103
    }

    /**
     * The player view for the background clip; applySelected and the gallery-video code swap its
     * visibility against pictureView so only one background shows at a time.
     */
    private lateinit var videoView: PlayerView
    private lateinit var ayahText: TextView
    private lateinit var ayahCounter: TextView
    private lateinit var surahTitle: TextView
    private lateinit var frameTitle: TextView
    private lateinit var reciterNameView: TextView
    private lateinit var overlay: FrameLayout
    /**
     * Public single status line for build progress, errors and recording percentage; worker
     * threads only write it through runOnUiThread.
     */
    lateinit var status: TextView
    /** لفّة تحميل بتظهر أثناء تجهيز صوت القارئ. */
    var busySpinner: android.widget.ProgressBar? = null
    private lateinit var pictureView: android.widget.ImageView
    /**
     * Nullable because the lookup is wrapped in try; when it is null, awaitGlPreview returns no
     * surface and GlRecorder receives null.
     */
    private var glPreview: android.view.TextureView? = null
    private lateinit var toggleSurah: TextView
    private lateinit var toggleReciter: TextView
    private var showSurahOnFrame = true
    private var showReciterOnFrame = true

    // زر المعاينة وزر التسجيل
    private lateinit var btnPreview: TextView
    private lateinit var btnRecord: TextView

    // زر لمسح الفيديو المختار ورجوع الخلفية الأصلية (يظهر بس لو في فيديو مختار)
    private var clearBgBtn: TextView? = null

    // عناصر لوحة الإعدادات (بتتربط في bindSettingsCard)
    private lateinit var reciterPick: TextView
    private lateinit var surahPick: TextView
    private lateinit var fromAyah: EditText
    private lateinit var toAyah: EditText
    private lateinit var estimateLine: TextView
    private lateinit var stateLine: TextView
    private lateinit var res576: TextView
    private lateinit var res720: TextView
    private lateinit var res1080: TextView
    private lateinit var fps30: TextView
    private lateinit var fps60: TextView
    /**
     * Export size defaults to 720×1280 at 30 fps. paintChips marks the active size by width alone,
     * so each preset must have a distinct width.
     */
    private var exportWidth = 720
    private var exportHeight = 1280
    private var exportFps = 30
    private lateinit var sizeNote: TextView

    // صف الخلفيات: المقطع الأصلي، الخلفيات الجاهزة، وصور القوالب
    private lateinit var templateRow: LinearLayout
    /**
     * Reloaded from store after every add or delete so that selectedIndex keeps indexing the
     * current list.
     */
    private var templates: List<TemplateStore.Template> = emptyList()
    /**
     * 1-based: template i lives at templates[i - 1]. A value of -1 also occurs while a built-in
     * background is selected.
     */
    private var selectedIndex = 0 // 0 = المقطع الأصلي؛ غير كده ترتيب القالب بيبدأ من ١
    /**
     * When this is a valid index into BuiltInBackgrounds.items, applySelected shows the built-in
     * drawable whatever selectedIndex holds.
     */
    private var selectedBuiltIn = -1 // اندكس الخلفية الجاهزة؛ -1 = مفيش
    private lateinit var store: TemplateStore

    // القارئ الحالي
    private var reciterKey = "abdulbasit"
    /**
     * The folder is what RangeAudioBuilder.build receives; applySelection overwrites it together
     * with key and name only after the reciter passes the per-ayah check.
     */
    private var reciterFolder = "Abdul_Basit_Murattal_192kbps"
    private var reciterName = "عبد الباسط عبد الصمد"
    // السورة والمدى المطبّقين حالياً
    var curSurah = 93
    /**
     * The cur* fields start as surah 93, ayahs 1 to 11, which matches loadBundledDefault. The
     * range fields and the reciter chooser compare against or reuse them.
     */
    var curFrom = 1
    var curTo = 11
    var curName = "الضحى"

    // صوت + آيات
    private lateinit var builder: RangeAudioBuilder
    /**
     * Shared with builder in onCreate, so audio built per ayah goes through one cache.
     */
    private lateinit var ayahCache: AyahCache
    private lateinit var reciters: Reciters
    /**
     * Null while a build is in flight, after a reciter without ayah timing, and after onDestroy.
     * Preview, recording and the tick all return early when it is null.
     */
    private var audioPlayer: ExoPlayer? = null
    private lateinit var videoPlayer: ExoPlayer

    // فيديو الخلفية المختار من الجاليري (بيتحفظ في الإعدادات)
    private var chosenVideo: android.net.Uri? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * texts, trackStarts and trackEnds are parallel: entry k describes the k-th ayah of the
     * applied range, starting from index 0 at the "from" ayah.
     */
    private val texts = ArrayList<String>()
    /**
     * Millisecond offsets into the built track. startAudio reassigns the arrays rather than
     * editing them in place, and the recorder keeps its own reference.
     */
    private var trackStarts = IntArray(0)
    private var trackEnds = IntArray(0)
    /**
     * The tick repaints only when the timeline index differs from this value. Setting it to -1
     * forces the next tick to repaint the text and counter.
     */
    private var currentAyah = -1
    /**
     * Every play() on either player checks this flag. It is set when the track ends and when
     * recording starts, and cleared by applySelection and previewFromStart.
     */
    private var userPaused = false
    /**
     * Each applySelection captures ++buildToken, and onDestroy bumps it too. If the user applies
     * reciter A (token 5) and then B (token 6), A's finished build compares 5 with 6 and is
     * dropped.
     */
    private var buildToken = 0                // يمنع تطبيق صوت قديم لما المستخدم يغيّر الاختيار بسرعة
    /**
     * True from the start of a build until it succeeds or fails. Recording, preview and
     * togglePlayback refuse to act while it is set.
     */
    private var busy = false                  // بنحمّل/بنبني مقطع
    private var timeline: AyahTimeline? = null
    /**
     * Posted once at the end of onCreate and reposts itself every 60 ms on the main looper until
     * onDestroy removes it. It keeps running while paused because syncAyahToAudioClock returns
     * early without a timeline or player.
     */
    private val tick = object : Runnable {
        override fun run() {
            syncAyahToAudioClock()
            handler.postDelayed(this, 60)
        }
    }

    // التسجيل
    private var recording = false
    /** ملاحظة تتعرض في سطر الحالة أثناء التسجيل (مثلاً: الطريقة القديمة بسبب خطأ). */
    private var recordingNote = ""
    /**
     * lastVideo is the last recorded file. lastTrackFile is set by startAudio for file: URIs: a
     * built range, or the bundled default audio copied into cacheDir.
     */
    private var lastVideo: File? = null
    private var lastTrackFile: File? = null
    private var lastVideoDurationMs = 0L

    // كارت النتيجة: مشغّل للفيديو المسجّل + الحفظ والمشاركة
    private lateinit var resultCard: View
    /**
     * The result card's own ExoPlayer is separate from the background and audio players, so
     * playing the recorded file does not disturb them.
     */
    private lateinit var resultPlayer: PlayerView
    private var resultExo: ExoPlayer? = null
    private lateinit var resultInfo: TextView
    private lateinit var saveBtn: TextView

    /**
     * The order in this method matters. Views are bound first, then the helpers. startVideo
     * creates videoPlayer before loadTemplates, applySelected and the saved-video restore use it.
     * bindSettingsCard runs before applySelection, because syncFields returns early while the
     * settings fields are unbound. The tick is posted last.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Themes.apply(this)
        setContentView(R.layout.activity_studio)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        videoView = findViewById(R.id.video_view)
        ayahText = findViewById(R.id.ayah_text)
        ayahCounter = findViewById(R.id.ayah_counter)
        surahTitle = findViewById(R.id.surah_title)
        frameTitle = findViewById(R.id.frame_title)
        reciterNameView = findViewById(R.id.reciter_name)
        overlay = findViewById(R.id.frame_overlay)
        // placeOverlay positions text as fractions of overlay.height, so every relayout of the
        // frame must re-run it.
        overlay.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeOverlay() }
        // سطر الحالة ككارت تحت الشاشة
        status = findViewById(R.id.status)
        // Moves the status line to the bottom of its FrameLayout parent, 120 dp up. If the params
        // are of another type, the block exits and the XML position stands.
        run {
            val lp = status.layoutParams as? android.widget.FrameLayout.LayoutParams ?: return@run
            lp.gravity = android.view.Gravity.BOTTOM
            // dp scales by screen density; at density 2.75, dp(120) gives 330 px.
            lp.bottomMargin = dp(120)
            status.layoutParams = lp
        }
        status.setBackgroundResource(R.drawable.card_bg)
        status.setTextColor(android.graphics.Color.parseColor("#2B2B2B"))
        status.textSize = 14f
        status.setPadding(dp(12), dp(8), dp(12), dp(8))
        status.gravity = android.view.Gravity.CENTER
        // لفّة تحميل فوق سطر الحالة — بتظهر أثناء تجهيز الصوت
        try {
            // The spinner is only attached when status has FrameLayout params. Otherwise
            // busySpinner stays null, and every later use of it is null-safe.
            val sp = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
            val statusParams = status.layoutParams as? android.widget.FrameLayout.LayoutParams
            val spinnerParams = if (statusParams != null) {
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                    // Places the spinner 48 dp above the status card, so with the 120 dp margin
                    // above its bottom edge sits 168 dp from the bottom.
                    bottomMargin = statusParams.bottomMargin + dp(48)
                }
            } else null
            (status.parent as? android.view.ViewGroup)?.let {
                if (spinnerParams != null) {
                    it.addView(sp, spinnerParams)
                    busySpinner = sp
                    sp.visibility = android.view.View.GONE
                }
            }
        } catch (_: Throwable) {}
        // سطح معاينة الـ GL (اختياري)
        glPreview = try { findViewById(R.id.gl_preview) } catch (_: Throwable) { null }
        // pictureView shows template images and built-in drawables. onResume uses its visibility
        // to decide whether the background video should resume.
        pictureView = findViewById(R.id.picture_view)

        // إظهار/إخفاء اسم السورة والقارئ على الفريم — بيتحفظوا
        val prefs = getSharedPreferences("studio", Activity.MODE_PRIVATE)
        // Both toggles are read once here and written on every tap. They also go into
        // RecordingFrames, so the recorded frame matches the preview.
        showSurahOnFrame = prefs.getBoolean("frame_surah", true)
        showReciterOnFrame = prefs.getBoolean("frame_reciter", true)
        toggleSurah = findViewById(R.id.toggle_surah)
        toggleReciter = findViewById(R.id.toggle_reciter)
        toggleSurah.setOnClickListener {
            showSurahOnFrame = !showSurahOnFrame
            prefs.edit().putBoolean("frame_surah", showSurahOnFrame).apply()
            paintToggles()
        }
        toggleReciter.setOnClickListener {
            showReciterOnFrame = !showReciterOnFrame
            prefs.edit().putBoolean("frame_reciter", showReciterOnFrame).apply()
            paintToggles()
        }
        paintToggles()

        btnPreview = findViewById(R.id.btn_preview)
        btnRecord = findViewById(R.id.btn_record)
        btnPreview.setOnClickListener { previewFromStart() }
        // Any throw while starting a recording before the worker thread starts lands here. The
        // handler clears recording, while the button enable state is left as it was.
        btnRecord.setOnClickListener {
            // أي خطأ في بدء التسجيل بيرجّع الحالة ويتسجّل
            try { startRecording() } catch (t: Throwable) {
                // Resets the flag so a later tap is not ignored by the recording guard in
                // startRecording.
                recording = false
                log("زر التسجيل وقع: ${t.message ?: t.javaClass.simpleName}")
                toast("التسجيل ما بدأش: ${t.message ?: "خطأ"}")
            }
        }
        // ضغطة مطوّلة على زر التسجيل بتعرض سجل الاستوديو
        btnRecord.setOnLongClickListener { showLog(); true }

        // builder writes into cacheDir and shares ayahCache; reciters reads its list from assets;
        // store holds the imported template images.
        ayahCache = AyahCache(this)
        builder = RangeAudioBuilder(cacheDir, ayahCache)
        reciters = Reciters(assets)
        store = TemplateStore(this)

        findViewById<View>(R.id.back_btn).setOnClickListener { finish() }
        findViewById<View>(R.id.pick_btn).setOnClickListener { openPicker() }

        // startVideo must come before loadTemplates, because loadTemplates ends in applySelected,
        // which calls setMediaItem on videoPlayer.
        startVideo()
        loadTemplates()
        videoView.player = videoPlayer
        bindSettingsCard()

        // A caller can open the studio on a chosen range. Missing extras fall back to surah 93,
        // ayahs 1 to 11, and the default reciter key.
        if (intent.hasExtra("extra_surah")) {
            applySelection(
                intent.getIntExtra("extra_surah", 93),
                intent.getIntExtra("extra_from", 1),
                intent.getIntExtra("extra_to", 11),
                intent.getStringExtra("extra_name") ?: "",
                intent.getStringExtra("extra_reciter") ?: "abdulbasit"
            )
        } else {
            loadBundledDefault()
        }

        // استرجع فيديو الجاليري اللي اختاره اليوزر قبل كده (لو مفيش: الخلفية الأصلية)
        try {
            // Restores a gallery video saved by useChosenVideo. loadTemplates has already set
            // index 0 and made the video view visible, so loading the URI here replaces the
            // bundled clip.
            val saved = getSharedPreferences("studio", Activity.MODE_PRIVATE).getString("bg_video_uri", null)
            if (!saved.isNullOrBlank()) {
                val uri = android.net.Uri.parse(saved)
                chosenVideo = uri
                videoPlayer.setMediaItem(MediaItem.fromUri(uri))
                videoPlayer.prepare()
                if (!userPaused) videoPlayer.play()
            }
        } catch (_: Throwable) {}
        // Starts the 60 ms sync loop; it is harmless before audio exists because
        // syncAyahToAudioClock returns early.
        handler.post(tick)
    }

    /**
     * Bumping buildToken makes any build still running on its worker thread drop its result
     * instead of starting audio on a destroyed activity.
     */
    public override fun onDestroy() {
        handler.removeCallbacks(tick)
        buildToken++
        releaseAudio()
        // Guarded because videoPlayer is lateinit, and onDestroy can run after an onCreate that
        // failed before startVideo.
        if (::videoPlayer.isInitialized) videoPlayer.release()
        resultExo?.release()
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        // Pausing here leaves userPaused alone, so onResume can tell a system pause from a user
        // pause.
        audioPlayer?.pause()
        videoPlayer.pause()
    }

    public override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Resumes only what the user had not paused. The background video resumes only when a
        // picture is not covering it.
        if (!userPaused) {
            audioPlayer?.play()
            if (pictureView.visibility != View.VISIBLE) videoPlayer.play()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applies the immersive flags, since the system can clear them when focus returns after
        // dialogs or the shade.
        if (hasFocus) hideSystemUi()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // Sticky immersive mode: the bars slide back in on a swipe and hide again on their own,
        // while the layout flags keep content under them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun loadBundledDefault() {
        // الافتراضي لما الشاشة تفتح من غير اختيار (الضحى)
        try {
            // Reads an asset JSON with an "ayahs" array of startMs/endMs pairs plus "surahName",
            // "reciter" and "audio" (a WAV asset). A missing key throws into the catch and shows the
            // message on the status line.
            val obj = org.json.JSONObject(
                assets.open("quran/surah93.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            )
            val arr = obj.getJSONArray("ayahs")
            val starts = IntArray(arr.length()); val ends = IntArray(arr.length())
            for (i in 0 until arr.length()) { val a = arr.getJSONObject(i); starts[i] = a.getInt("startMs"); ends[i] = a.getInt("endMs") }
            // The number of timing entries sets the text range, so texts and timings have equal
            // length when the mushaf has at least that many ayahs.
            val list = mushafTexts(93, 1, arr.length())
            surahTitle.text = "${obj.getString("surahName")} — ${obj.getString("reciter")}"
            // The WAV is copied out of the assets so that, like a built range, it is a track file the
            // recorder can mux.
            val track = File(cacheDir, obj.getString("audio").substringAfterLast('/'))
            assets.open(obj.getString("audio")).use { input -> track.outputStream().use { input.copyTo(it) } }
            startAudio(android.net.Uri.fromFile(track), starts, ends, list)
        } catch (e: Exception) {
            status.visibility = android.view.View.VISIBLE
            status.text = "مفيش صوت: ${e.message ?: ""}"
        }
    }

    private fun releaseAudio() {
        audioPlayer?.let {
            // stop() errors are swallowed so release() still runs and the field is always cleared.
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        audioPlayer = null
    }

    private fun loadTemplates() {
        templateRow = findViewById(R.id.template_row)
        templates = store.load()
        // Loading always resets to the original clip; a gallery video saved earlier is restored
        // afterwards in onCreate.
        selectedIndex = 0
        renderTemplateRow()
        applySelected()
    }

    /** بيعرض الخلفية المختارة: جاهزة، أو صورة قالب، أو المقطع الأصلي. */
    private fun applySelected() {
        // خلفية جاهزة ← شريحة لون/تدرّج
        val builtIn = BuiltInBackgrounds.items.getOrNull(selectedBuiltIn)
        // Built-in backgrounds pause the video and paint a drawable behind an empty image. A
        // selectedBuiltIn of -1 gives null from getOrNull and skips this branch.
        if (builtIn != null) {
            videoPlayer.pause()
            videoView.visibility = android.view.View.GONE
            pictureView.setImageDrawable(null)
            pictureView.background = BuiltInBackgrounds.drawable(builtIn)
            pictureView.visibility = android.view.View.VISIBLE
            return
        }
        // With selectedIndex 0 or -1, getOrNull(-1) is null, so both fall to the original clip;
        // for example, index 2 shows templates[1].
        val t = templates.getOrNull(selectedIndex - 1)
        if (selectedIndex > 0 && templates.isNotEmpty() && t != null) {
            videoPlayer.pause()
            videoView.visibility = android.view.View.GONE
            pictureView.background = null
            pictureView.setImageURI(android.net.Uri.fromFile(t.file))
            pictureView.visibility = android.view.View.VISIBLE
        } else {
            // Any selection with no valid template falls back to the bundled clip.
            useOriginalClip()
        }
    }

    /** يرجع لمقطع الخلفية الأصلي ويخفي الصورة. */
    private fun useOriginalClip() {
        // The built-in drawable is set as the view background, not as its image, so it has to be
        // cleared here separately.
        pictureView.background = null          // نشيل لون/تدرّج الخلفية الجاهزة
        pictureView.visibility = android.view.View.GONE
        videoView.visibility = android.view.View.VISIBLE
        // This always loads the bundled asset, not chosenVideo, so choosing the original clip
        // hides a gallery video without forgetting it in preferences.
        videoPlayer.setMediaItem(MediaItem.fromUri(BG_CLIP))
        videoPlayer.prepare()
        if (!userPaused) videoPlayer.play()
    }

    // الضغطة المطوّلة على صورة قالب بتسأل عن حذفها
    private fun renderTemplateRow() {
        // The callbacks are, in order: original clip, add image, template tap, built-in tap, and
        // long-press delete. The template callback stores i directly into selectedIndex, which
        // applySelected reads as 1-based. Each selecting callback re-renders so the highlight
        // follows.
        TemplateRow(this, templateRow).render(
            templates, selectedIndex, selectedBuiltIn,
            { selectedIndex = 0; selectedBuiltIn = -1; renderTemplateRow(); applySelected() },
            { pickTemplateImage() },
            { i: Int -> selectedIndex = i; selectedBuiltIn = -1; renderTemplateRow(); applySelected() },
            { i: Int -> selectedIndex = -1; selectedBuiltIn = i; renderTemplateRow(); applySelected() },
            { i: Int -> confirmDeleteTemplate(i) }
        )
    }

    private fun pickTemplateImage() {
        // GET_CONTENT with OPENABLE only asks for a readable stream; no lasting permission is
        // taken, since importTemplate copies the bytes at once.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(Intent.createChooser(intent, "اختار صورة"), REQ_TEMPLATE)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery video returns early. The other two checks both run, but only one request
        // code can match.
        if (requestCode == REQ_VIDEO && resultCode == RESULT_OK) {
            data?.data?.let { uri -> useChosenVideo(uri, persist = true) }
            return
        }
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null) {
            val surah = data.getIntExtra("extra_surah", 93)
            val from = data.getIntExtra("extra_from", 1)
            val to = data.getIntExtra("extra_to", 11)
            val name = data.getStringExtra("extra_name") ?: ""
            val reciter = data.getStringExtra("extra_reciter") ?: "abdulbasit"
            applySelection(surah, from, to, name, reciter)
        }
        if (requestCode == REQ_TEMPLATE && resultCode == RESULT_OK) {
            data?.data?.let { importTemplate(it) }
        }
    }

    private fun askTemplateName(onDone: (String) -> Unit) {
        // Pre-filled with the next ordinal, so with three templates it proposes "قالب 4", and the
        // cursor is placed at the end of the text.
        val input = EditText(this).apply {
            hint = "اسم القالب"
            setSingleLine()
            setText("قالب ${templates.size + 1}")
            setSelection(text.length)
        }
        // Cancel passes null as the listener, so onDone never runs and nothing is added.
        android.app.AlertDialog.Builder(this)
            .setTitle("اسم القالب")
            .setView(input)
            .setPositiveButton("تم") { _, _ -> onDone(input.text.toString().trim()) }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun importTemplate(uri: Uri) {
        try {
            // Always the same cache file name, so each import overwrites the previous temporary
            // copy before store.add takes it.
            val tmp = File(cacheDir, "template-import.jpg")
            // A null stream from the resolver is turned into an exception, so the catch shows a
            // single failure toast.
            contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            } ?: throw IllegalStateException("مش قادر أقرا الصورة")
            // بعد ما يختار الصورة نسأله الاسم — لو لغى مش بنحفظها
            askTemplateName { typedName ->
                val added = store.add(tmp, typedName)
                // store.add returns null on failure. On success the list is reloaded and the new
                // entry's id finds its 1-based position; if it is not found, -1 + 1 gives 0, the
                // original clip.
                if (added != null) {
                    templates = store.load()
                    selectedIndex = templates.indexOfFirst { it.id == added.id } + 1
                    selectedBuiltIn = -1
                    renderTemplateRow()
                    applySelected()
                    toast("تمت الإضافة ✓")
                } else {
                    toast("مش عارف أضيف الصورة")
                }
            }
        } catch (e: Exception) {
            toast("مش عارف أضيف الصورة: ${e.message ?: ""}")
        }
    }

    // ---------- كارت الإعدادات ----------

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * from is 1-based and to is clipped to the surah's length. For an 11-ayah surah, 1..11 becomes
     * subList(0, 11) and 3..20 becomes subList(2, 11). A from past the end makes subList throw,
     * which returns an empty list.
     */
    private fun mushafTexts(surah: Int, from: Int, to: Int): List<String> = try {
        val all = QuranData(assets).texts(surah)
        all.subList(from - 1, minOf(to, all.size))
    } catch (_: Exception) { emptyList() }

    fun applySelection(surah: Int, from: Int, to: Int, name: String, key: String = "abdulbasit") {
        // byKey resolves the key passed in; the chooser and reset flows pass the current
        // reciterKey to keep the reciter while changing the range.
        val r = reciters.byKey(key)
        // The studio needs per-ayah timings. A reciter without them stops here with audio released
        // and the cur* fields unchanged, so the previous range stays in the fields.
        if (!r.ayahByAyah) {
            // استوديو الآيات بيحتاج توقيت كل آية — القارئ ده تلاوة متصلة بس
            status.visibility = android.view.View.VISIBLE
            status.text = "القارئ ده مفيش له توقيت آيات — الاستوديو محتاج قارئ آية-آية. اختار قارئ تاني."
            ayahText.text = ""
            ayahCounter.text = ""
            releaseAudio()
            timeline = null
            return
        }
        // The reciter fields change only after the check passes. Recording and the chooser read
        // them, so a rejected reciter never reaches them.
        reciterKey = r.key
        reciterFolder = r.folder
        reciterName = r.name
        // العنوان: اسم السورة بس — اسم القارئ في سطر لوحده (reciterNameView)
        surahTitle.text = "سورة $name"
        frameTitle.text = "سورة $name"
        reciterNameView.text = reciterName
        // أي تغيير في السورة/المدى بيتحفظ في الحالة الحالية
        curSurah = surah; curFrom = from; curTo = to; curName = name
        // Refreshes the settings fields and the estimate from the new cur* values. The estimate
        // still sees the old track arrays until startAudio replaces them.
        syncFields()
        // الآية المعروضة اللي بتتغيّر تلقائي مع الصوت
        ayahText.text = ""
        ayahCounter.text = ""
        // The texts are loaded before the audio so the first ayah and the "1 / n" counter appear
        // at once while the track builds.
        val list = mushafTexts(surah, from, to)
        texts.clear(); texts.addAll(list)
        timeline = null
        // Index 0 marks the first ayah as shown. Lines further down reset it to -1 once the old
        // audio is released.
        currentAyah = 0
        ayahText.text = list.firstOrNull() ?: ""
        ayahCounter.text = "١ / ${Arabic.num(list.size)}"
        // Posted so placeOverlay measures the new text height after layout.
        ayahText.post { placeOverlay() }

        // كل تطبيق بيوقف الصوت القديم ويبني مقطع جديد في الخلفية
        status.visibility = android.view.View.VISIBLE
        status.text = "بجهّز صوت القارئ…"
        busySpinner?.visibility = android.view.View.VISIBLE
        releaseAudio()
        // With no timeline the tick does nothing. The -1 makes the first tick after startAudio
        // repaint even if it maps to ayah 0.
        currentAyah = -1                               // كل التأشير القديم يتشال
        userPaused = false
        busy = true
        log("تطبيق المدى: سورة ${Arabic.num(surah)} · آية ${Arabic.num(from)} → ${Arabic.num(to)} · ${r.name}")
        // The captured token ties this build's callbacks to this call; any later applySelection or
        // onDestroy makes them no-ops.
        val token = ++buildToken
        // The build runs off the main thread, and every UI change from it goes through
        // runOnUiThread.
        Thread {
            try {
                // The progress callback gives done and total counts; for example, 3 of 12 shows
                // 25%. Stale builds skip the status update through the token check.
                val built = builder.build(reciterFolder, surah, from, to) { d, t, s ->
                    runOnUiThread { if (token == buildToken) status.text = "بجهّز… ${d * 100 / t}%" }
                }
                runOnUiThread {
                    // A newer selection won: its own build will start audio, so this result is
                    // dropped without touching busy or the spinner.
                    if (token != buildToken) return@runOnUiThread   // حدث تطبيق أحدث — اتجاهل ده
                    busy = false
                    busySpinner?.visibility = android.view.View.GONE
                    // A file URI, so startAudio records lastTrackFile, which recording later
                    // needs.
                    val uri = android.net.Uri.fromFile(built.file)
                    // The list captured before the build is passed on, so texts match this build
                    // even if the fields changed meanwhile.
                    startAudio(uri, built.starts, built.ends, list)
                    status.visibility = android.view.View.VISIBLE
                    status.text = "جاهز — ${Arabic.num(list.size)} آية · $reciterName"
                }
            } catch (e: Exception) {
                // Every exception from the build gets the same connectivity message; the token
                // check again keeps a stale failure from showing.
                runOnUiThread {
                    if (token != buildToken) return@runOnUiThread
                    busy = false
                    busySpinner?.visibility = android.view.View.GONE
                    status.visibility = android.view.View.VISIBLE
                    status.text = "مش قادر أحمّل التلاوة — اتأكد من الإنترنت."
                }
            }
        }.start()
    }

    private fun paintToggles() {
        toggleSurah.alpha = if (showSurahOnFrame) 1f else 0.45f
        toggleReciter.alpha = if (showReciterOnFrame) 1f else 0.45f
        // INVISIBLE rather than GONE keeps the views measured, so placeOverlay's positions for the
        // other overlay texts stay put.
        frameTitle.visibility = if (showSurahOnFrame) android.view.View.VISIBLE else android.view.View.INVISIBLE
        reciterNameView.visibility = if (showReciterOnFrame) android.view.View.VISIBLE else android.view.View.INVISIBLE
    }

    private fun paintChips() {
        // The active chip gets the selected drawable at full alpha; the others get the outline at
        // 0.85.
        fun paint(chip: TextView, on: Boolean) {
            chip.setBackgroundResource(if (on) R.drawable.card_selected else R.drawable.pill_outline)
            chip.alpha = if (on) 1f else 0.85f
        }
        // Resolution chips compare width only: 576, 720 or 1080.
        paint(res576, exportWidth == 576)
        paint(res720, exportWidth == 720)
        paint(res1080, exportWidth == 1080)
        paint(fps30, exportFps == 30)
        paint(fps60, exportFps == 60)
        // Any width other than 1080 or 720 falls into the 576 note.
        sizeNote.text = when (exportWidth) {
            1080 -> "١٠٨٠ × ١٩٢٠ هو الأعلى — بيطلع أوضح حاجة على الموبايل."
            720 -> "٧٢٠ × ١٢٨٠ وسط — ملف أصغر شوية."
            else -> "٥٧٦ × ١٠٢٤ أصغر ملف — مناسب لو النت بطيء."
        }
    }

    private fun bindSettingsCard() {
        stateLine = findViewById(R.id.state_line)
        surahPick = findViewById(R.id.surah_pick)
        reciterPick = findViewById(R.id.reciter_pick)
        fromAyah = findViewById(R.id.from_ayah)
        toAyah = findViewById(R.id.to_ayah)
        estimateLine = findViewById(R.id.estimate_line)
        sizeNote = findViewById(R.id.size_note)
        res576 = findViewById(R.id.res_576)
        res720 = findViewById(R.id.res_720)
        res1080 = findViewById(R.id.res_1080)
        fps30 = findViewById(R.id.fps_30)
        fps60 = findViewById(R.id.fps_60)
        resultCard = findViewById(R.id.result_card)
        resultPlayer = findViewById(R.id.result_player)
        resultInfo = findViewById(R.id.result_info)
        saveBtn = findViewById(R.id.save_btn)

        // لقطة ثابتة من مقطع الخلفية لكارت المقطع السريع
        try {
            // A still from the bundled clip for the quick-clip card. On any failure the card keeps
            // its layout image.
            val bmp = backgroundStill(360, 460)
            if (bmp != null) {
                findViewById<android.widget.ImageView>(R.id.quick_image).setImageBitmap(bmp)
            }
        } catch (_: Exception) {}

        try {
            // Adds the gallery button at runtime next to the quick-clip card. Failures are
            // swallowed so the rest of the card still binds.
            val clipCard = findViewById<View>(R.id.quick_clip_card)
            val parent = clipCard.parent as? ViewGroup
            if (parent != null) {
                val pick = TextView(this).apply {
                    text = "ضيف فيديو من الجاليري"
                    textSize = 13f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(Themes.color(this@StudioActivity, R.attr.cAccent))
                    setBackgroundResource(R.drawable.pill_outline)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    isClickable = true
                    setOnClickListener { pickVideo() }
                }
                // الزر بيتحط تحت كارت المقطع السريع
                val lp = if (parent is android.widget.LinearLayout)
                    // In a LinearLayout the button is end-aligned 8 dp below the card; in any
                    // other parent it gets plain wrap-content FrameLayout params.
                    android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = android.view.Gravity.END; topMargin = dp(8) }
                else android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // The gallery button is only added, never stored, so it is not updated after this.
                parent.addView(pick, lp)
            }
        } catch (_: Throwable) {}

        // كارت المقطع السريع بيرجّع اختيار الخلفية للمقطع الأصلي
        findViewById<View>(R.id.quick_clip_card).setOnClickListener {
            // The same reset as the row's original-clip callback, plus syncFields to refresh the
            // settings text.
            selectedIndex = 0
            selectedBuiltIn = -1
            renderTemplateRow()
            applySelected()
            syncFields()
        }

        surahPick.setOnClickListener { openPicker() }
        // Keeps the surah and range and swaps only the reciter. The toast appears even when
        // applySelection rejects a reciter without ayah timing.
        val openReciter = View.OnClickListener {
            ReciterChooser.show(this, reciters, reciterKey) { r ->
                applySelection(curSurah, curFrom, curTo, curName, r.key)
                toast("القارئ: ${r.name}")
            }
        }
        reciterPick.setOnClickListener(openReciter)
        findViewById<View>(R.id.reciter_search).setOnClickListener(openReciter)

        try {
            findViewById<TextView>(R.id.scenes_label)?.text =
                "المشاهد (اختار واحد أو أكتر — الترتيب حسب اختيارك)\nاضغط مطوّل على أي صورة ضفتها عشان تحذفها"
        } catch (_: Throwable) {}

        // صف زرين: «مسح» بيرجّع الخلفية الأصلية، و«السورة الافتراضية» بيرجّع الإعداد الأول.
        try {
            // Adds the clear and reset row under the size note. The tag lookup stops a second bind
            // from adding a duplicate row.
            val sizeRow = findViewById<View>(R.id.size_note)
            val holder = sizeRow?.parent as? ViewGroup
            // The tag makes the check idempotent: if a row tagged studio_del_row is already
            // present, this block is skipped.
            if (holder != null && holder.findViewWithTag<View>("studio_del_row") == null) {
                val row = android.widget.LinearLayout(this).apply {
                    tag = "studio_del_row"
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER
                }
                val del = TextView(this).apply {
                    text = "✕  مسح الخلفية المختارة"
                    textSize = 13f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(0xFFB3261E.toInt())
                    setBackgroundResource(R.drawable.pill_outline)
                    setPadding(dp(12), dp(9), dp(12), dp(9))
                    isClickable = true
                    // Visibility follows chosenVideo at bind time. useChosenVideo and
                    // clearBackground toggle it later through clearBgBtn.
                    visibility = if (chosenVideo != null) View.VISIBLE else View.GONE
                    setOnClickListener { clearBackground() }
                }
                val reset = TextView(this).apply {
                    text = "↺  السورة الافتراضية"
                    textSize = 13f
                    gravity = android.view.Gravity.CENTER
                    setTextColor(Themes.color(this@StudioActivity, R.attr.cAccent))
                    setBackgroundResource(R.drawable.pill_outline)
                    setPadding(dp(12), dp(9), dp(12), dp(9))
                    isClickable = true
                    setOnClickListener { resetStudio() }
                }
                row.addView(del)
                // The reset pill sits 8 dp after the clear pill; the row spans the full width 10
                // dp under the size note.
                row.addView(reset, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
                holder.addView(row, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
                // Kept so useChosenVideo and clearBackground can show or hide the clear pill.
                clearBgBtn = del
            }
        } catch (_: Throwable) {}

        // Each preset pairs a width with the matching height, since setSize takes both.
        res576.setOnClickListener { setSize(576, 1024) }
        res720.setOnClickListener { setSize(720, 1280) }
        res1080.setOnClickListener { setSize(1080, 1920) }
        // fps changes the bitrate used when recording, and so the MB estimate.
        fps30.setOnClickListener { exportFps = 30; paintChips(); updateEstimate() }
        fps60.setOnClickListener { exportFps = 60; paintChips(); updateEstimate() }

        // كتابة المدى يدويًا: لو المستخدم عدّل الأرقام، نبني عليها لما يطلع من الحقل
        val rangeWatcher = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Blank or non-numeric input falls back to the applied value. For example, from
                // "7" and to "3" becomes 7..7 after coercion, and "0" and "0" becomes 1..1.
                val f = fromAyah.text.toString().toIntOrNull() ?: curFrom
                val t = toAyah.text.toString().toIntOrNull() ?: curTo
                // A rebuild starts only when the parsed pair differs from the applied range, so
                // just leaving a field unchanged does nothing.
                if (f != curFrom || t != curTo) applySelection(curSurah, f.coerceAtLeast(1), t.coerceAtLeast(f.coerceAtLeast(1)), curName, reciterKey)
            }
        }
        fromAyah.onFocusChangeListener = rangeWatcher
        toAyah.onFocusChangeListener = rangeWatcher

        syncFields()
    }

    private fun syncFields() {
        // Returns early until bindSettingsCard has run, since applySelection can call it before
        // the card is bound.
        if (!::surahPick.isInitialized) return
        surahPick.text = "سورة $curName"
        reciterPick.text = reciterName
        // Writes only when the text differs, so an unchanged field is not rewritten and its cursor
        // is not reset.
        if (fromAyah.text.toString() != curFrom.toString()) fromAyah.setText(curFrom.toString())
        if (toAyah.text.toString() != curTo.toString()) toAyah.setText(curTo.toString())
        paintChips()
        updateEstimate()
        // The ayah count is inclusive and at least 1; for example, 1..11 gives 11.
        val count = (curTo - curFrom + 1).coerceAtLeast(1)
        stateLine.text = "«سينمائي» جاهز — خلفية واحدة. اختار السورة والآيات، والمدة بتظهر تحت.  (${Arabic.num(count)} آية)"
    }

    private fun updateEstimate() {
        // Returns early for the same reason as syncFields: setSize and fps taps can arrive before
        // the card is bound.
        if (!::estimateLine.isInitialized) return
        // Same inclusive count as syncFields, used only in the estimate text.
        val count = (curTo - curFrom + 1).coerceAtLeast(1)
        val tl = timeline
        // Track length is the last ayah's end time. The timeline is consulted only when the arrays
        // are empty, and before any audio it is 0, which selects the placeholder text.
        val trackMs: Long = if (trackEnds.isNotEmpty()) trackEnds.last().toLong()
        else if (tl != null && tl.size > 0) tl.endOf(tl.size - 1).toLong()
        else 0L
        // البت ريت نفسه اللي التسجيل بيستخدمه
        val bitrate = bitrateFor(exportWidth, exportHeight, exportFps).toLong()
        // Whole seconds, with fractions dropped: a 45,800 ms track shows 45.
        val sec = (trackMs / 1000).coerceAtLeast(0L)
        // bitrateFor gives 2.5–8 Mbit: 4.5 Mbit at 720×1280 and 30 fps. For 60 s at that size:
        // 4,500,000 × 60 / 8 / 1,048,576 ≈ 32 MB.
        val sizeMb = if (sec > 0) bitrate * sec / 8 / 1_048_576 else 0L
        estimateLine.text = if (sec > 0) {
            "المدة المتوقعة: ${Arabic.num(sec.toInt())}ث — ${Arabic.num(count)} آية • خلفية واحدة • الحجم المتوقع ~${Arabic.num(sizeMb.toInt())} ميجا"
        } else {
            "المدة المتوقعة: هتظهر أول ما الصوت يجهز — ${Arabic.num(count)} آية • خلفية واحدة"
        }
    }

    /** لقطة ثابتة من مقطع الخلفية عند الثانية الأولى. */
    private fun backgroundStill(w: Int, h: Int): Bitmap? = try {
        // Always reads the bundled asset, whatever background is selected. Callers' width and
        // height do not reach the retriever.
        val r = MediaMetadataRetriever()
        assets.openFd("studio/background.mp4").use { r.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        // Takes the sync frame closest to 1,000,000 µs (one second), which avoids decoding up to
        // an exact timestamp.
        val b = r.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        r.release()
        b
    } catch (_: Exception) { null }

    /** تحديث مؤشر التسجيل بالنسبة المئوية + الوقت المتبقي — بيتنادي من thread الريندر. */
    fun reportProgress(done: Int, total: Int, startMs: Long) {
        // Called from the render thread, so the arithmetic runs there. total is coerced to at
        // least 1 so the percentage cannot divide by zero.
        val pct = done * 100 / total.coerceAtLeast(1)
        val elapsed = System.currentTimeMillis() - startMs
        // Average time per frame times frames left. For example, 150 of 600 frames in 30,000 ms
        // gives 200 ms per frame, and 450 frames left gives 90 s.
        val remainingSec = if (done > 0) (elapsed / done) * (total - done) / 1000 else 0L
        // The hop to the UI thread drops updates once recording has ended, so a late callback
        // cannot overwrite the final message.
        runOnUiThread {
            if (!recording) return@runOnUiThread
            status.visibility = android.view.View.VISIBLE
            // أول كام فريم التقدير مش دقيق، فبنخفيه
            val etaPart = if (done > 3 && remainingSec > 0) {
                " · باقي ~${Arabic.num(remainingSec.toInt())} ثانية"
            } else ""
            // ملاحظة التسجيل (زي الرجوع للطريقة القديمة) بتتعرض جنب النسبة
            val notePart = if (recordingNote.isNotBlank()) " · $recordingNote" else ""
            // The status line also carries the recording note, such as the fallback reason; the
            // button shows only the percentage and time left.
            status.text = "بيسجّل… $pct%$etaPart$notePart"
            // زر التسجيل الكبير بيعرض التقدم بنفسه
            btnRecord.text = "●  بيسجّل… $pct%$etaPart"
        }
    }

    /** البت ريت بيتحسب من المقاس والفريمات، ومحصور بين ٢٫٥ و٨ ميجابت. */
    private fun bitrateFor(width: Int, height: Int, fps: Int): Int {
        // 4.5M عند 720×1280 و30 fps
        val raw = 4_500_000L * width * height * fps / (720L * 1280L * 30L)
        // Scales linearly from 4.5 Mbit at 720×1280 30 fps, then clamps to 2.5–8 Mbit. 576×1024 at
        // 30 gives 2.88M; 720 at 60 gives 9M, clamped to 8M; 1080×1920 at 30 gives 10.125M,
        // clamped to 8M.
        return raw.coerceIn(2_500_000L, 8_000_000L).toInt()
    }

    /**
     * Binary megabytes to one decimal place; for example, 3,145,728 bytes gives "3.0". Locale.US
     * keeps the dot as the decimal separator.
     */
    private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / 1_048_576.0)

    /** ينظّف الفيديو المختار ويرجع للخلفية الأصلية ويصفّر اختيار الخلفية. */
    private fun clearBackground() {
        // Drops the persisted read grant, forgets the saved URI, and returns the background to the
        // bundled clip.
        try {
            // Releasing the grant can throw if none was taken, so that error is swallowed
            // separately and clearing still continues.
            chosenVideo?.let { try { contentResolver.releasePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {} }
            chosenVideo = null
            getSharedPreferences("studio", Activity.MODE_PRIVATE).edit()
                .remove("bg_video_uri").apply()
            pictureView.visibility = android.view.View.GONE
            videoView.visibility = android.view.View.VISIBLE
            // The clip is loaded directly here. The selection reset below then runs applySelected,
            // which lands on useOriginalClip for index 0.
            videoPlayer.setMediaItem(MediaItem.fromUri(BG_CLIP))
            videoPlayer.prepare()
            if (!userPaused) videoPlayer.play()
            // رجّع للمقطع الأصلي + امسح اختيار الخلفية الجاهزة
            selectedIndex = 0
            // Both selections go back to their "none" values so applySelected falls through to the
            // original clip.
            selectedBuiltIn = -1
            renderTemplateRow()
            applySelected()
            clearBgBtn?.visibility = android.view.View.GONE
            log("مسح الخلفية المختارة — رجع للمقطع الأصلي")
            toast("رجعت للخلفية الأصلية")
        } catch (t: Throwable) {
            toast("مش قادر أمسح الخلفية: ${t.message ?: "خطأ"}")
        }
    }

    /** «السورة الافتراضية»: يرجّع السورة والمدى والخلفية للقيم الأصلية. */
    private fun resetStudio() {
        // The same background reset as clearBackground, followed by a full rebuild of surah 93,
        // ayahs 1 to 11, with the current reciter.
        try {
            // الخلفية (نفس مسح الخلفية)
            chosenVideo?.let { try { contentResolver.releasePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {} }
            chosenVideo = null
            getSharedPreferences("studio", Activity.MODE_PRIVATE).edit().remove("bg_video_uri").apply()
            pictureView.visibility = android.view.View.GONE
            videoView.visibility = android.view.View.VISIBLE
            videoPlayer.setMediaItem(MediaItem.fromUri(BG_CLIP))
            videoPlayer.prepare()
            if (!userPaused) videoPlayer.play()
            // اختيار الخلفية → المقطع الأصلي
            selectedIndex = 0
            selectedBuiltIn = -1
            renderTemplateRow()
            // السورة/المدى → الضحى ١–١١ بنفس القارئ الحالي
            applySelection(93, 1, 11, "الضحى", reciterKey)
            // Logged and toasted right after applySelection starts its background build, so this
            // does not mean the audio is ready.
            log("تصفير الاستوديو: السورة الافتراضية والخلفية الأصلية")
            toast("رجعت للسورة الافتراضية والخلفية الأصلية")
        } catch (t: Throwable) {
            toast("مش قادر أرجّع الافتراضي: ${t.message ?: "خطأ"}")
        }
    }

    /** بيسأل قبل ما يحذف صورة قالب. */
    private fun confirmDeleteTemplate(index: Int) {
        // index is 1-based like selectedIndex, so entry i is templates[i - 1]; an out-of-range
        // index returns without a dialog.
        val t = templates.getOrNull(index - 1) ?: return
        val dialog = AlertDialog.Builder(this)
            .setTitle("تحذف «${t.name}»؟")
            .setMessage("الصورة هتتشال من الاستوديو خالص. مش هينفع ترجّعها.")
            .setNegativeButton("إلغاء") { d, _ -> d.dismiss() }
            .setPositiveButton("احذف") { d, _ ->
                try {
                    // Read before the delete, because after the reload the same number may point
                    // at a different template.
                    val wasSelected = selectedIndex == index
                    store.delete(t)
                    templates = store.load()
                    // Deleting the shown template falls back to the original clip. A selection
                    // after the deleted one moves up with it: with three templates, 3 selected and
                    // 1 deleted, 3 becomes 2. A selection past the shortened list resets.
                    if (wasSelected) {
                        selectedIndex = 0
                        selectedBuiltIn = -1
                    } else if (index < selectedIndex) {
                        selectedIndex--
                    } else if (selectedIndex > templates.size) {
                        selectedIndex = 0
                    }
                    renderTemplateRow()
                    applySelected()
                    toast("اتشالت: ${t.name}")
                    log("حذف قالب: ${t.name}")
                } catch (e: Throwable) {
                    toast("مش قادر أحذف: ${e.message ?: "خطأ"}")
                    log("فشل حذف قالب: ${e.message ?: ""}")
                }
                d.dismiss()
            }
            .create()
        // Coloured in the show listener because getButton returns null until the dialog is shown.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(0xFFB3261E.toInt())
        }
        dialog.show()
    }

    // ---------- فيديو الخلفية من الجاليري ----------

    private fun pickVideo() {
        // OPEN_DOCUMENT is used because takePersistableUriPermission in useChosenVideo only works
        // for document URIs granted this way.
        try {
            // فتح مستند فيديو بصلاحية قراءة قابلة للحفظ
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "video/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                // The persistable flag lets the returned grant outlive the process, so the URI
                // saved in preferences still opens on the next launch.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            startActivityForResult(Intent.createChooser(intent, "اختار فيديو"), REQ_VIDEO)
        } catch (t: Throwable) {
            toast("مش قادر أفتح الجاليري: ${t.message ?: "خطأ"}")
        }
    }

    /**
     * persist takes a lasting read grant before anything else. Providers that refuse it still let
     * the video play for this session.
     */
    private fun useChosenVideo(uri: Uri, persist: Boolean) {
        // خدّ صلاحية ثابتة عشان الاختيار يفضل بعد ما يقفل التطبيق
        if (persist) {
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) { /* مش كل الـ providers بتدعمها — مش خطير */ }
        }
        try {
            // Saved to preferences at once so onCreate restores this video on the next launch.
            chosenVideo = uri
            getSharedPreferences("studio", Activity.MODE_PRIVATE).edit()
                .putString("bg_video_uri", uri.toString()).apply()
            videoPlayer.setMediaItem(MediaItem.fromUri(uri))
            videoPlayer.prepare()
            if (!userPaused) videoPlayer.play()
            pictureView.visibility = android.view.View.GONE
            videoView.visibility = android.view.View.VISIBLE
            clearBgBtn?.visibility = android.view.View.VISIBLE
            log("خلفية فيديو من الجاليري: $uri")
            toast("الفيديو بقى الخلفية")
        } catch (t: Throwable) {
            // لو فشل، نرجع للمقطع الأصلي
            log("فشل استخدام فيديو الجاليري: ${t.message ?: ""}")
            toast("مش قادر أستخدم الفيديو ده — هرجع للمقطع الأصلي")
            // On failure the URI is forgotten and the bundled clip is loaded, so a broken choice
            // is not restored on the next launch.
            chosenVideo = null
            getSharedPreferences("studio", Activity.MODE_PRIVATE).edit().remove("bg_video_uri").apply()
            videoPlayer.setMediaItem(MediaItem.fromUri(BG_CLIP))
            videoPlayer.prepare()
            if (!userPaused) videoPlayer.play()
        }
    }

    /** الفيديو المختار لو اتفتح، وإلا مقطع الخلفية الأصلي. */
    @Throws(IOException::class)
    private fun openClip(): AssetFileDescriptor? {
        // Prefers the chosen gallery video. A null descriptor or an open failure falls back to the
        // bundled clip; the asset open can still throw IOException.
        chosenVideo?.let { uri ->
            try {
                val fd = contentResolver.openAssetFileDescriptor(uri, "r")
                if (fd != null) return fd
            } catch (t: Throwable) {
                log("مش قادر أفتح الفيديو المختار: ${t.message ?: ""}")
            }
        }
        // The caller receives the descriptor and passes it into GlRecorder.record.
        return assets.openFd("studio/background.mp4")
    }

    /**
     * Only a built, file-backed track can be muxed. Throwing here inside the recording loop makes
     * that size attempt fail with this message.
     */
    private fun audioSourceFile(track: File? = lastTrackFile): File =
        track ?: throw IllegalStateException("مفيش صوت متجهّز")

    /**
     * Checks run in order: range edits, then build state, then the player, then the texts, then a
     * known duration. Each check returns with a toast, so recording starts only with audio ready
     * for the range on screen.
     */
    private fun startRecording() {
        // Blocks a second tap while the worker thread is still recording.
        if (recording) return
        // طبّق أي تغيير في المدى يدوي قبل ما تسجّل عشان الفيديو يعكس الكلام اللي شايفه
        if (applyRangeIfChanged()) {
            // Edited fields trigger a rebuild instead of recording old audio; the user has to tap
            // again once the new track is ready.
            toast("جبت المدى الجديد — دوس سجّل تاني بعد ثانية")
            return
        }
        // busy is checked after the range check, since applyRangeIfChanged itself sets
        // busy.
        if (busy) { toast("بنجهّز الصوت… استنى ثانية"); return }
        // Both guards return without touching recording, so no UI state needs undoing.
        val player = audioPlayer ?: run { toast("اختار سورة الأول"); return }
        if (texts.isEmpty()) { toast("اختار سورة الأول"); return }
        // المدة من مشغّل الصوت؛ لو لسه مش معروفة منسجّلش
        val trackDurationMs = if (player.duration > 0) player.duration else 0L
        // ExoPlayer reports an unset duration as a negative value; it maps to 0 here and recording
        // is refused.
        if (trackDurationMs <= 0) { toast("الصوت لسه بيتجهّز"); return }
        // From here the buttons are disabled until the worker thread's final UI callback
        // re-enables them.
        recording = true
        btnRecord.isEnabled = false
        btnPreview.isEnabled = false
        status.visibility = android.view.View.VISIBLE
        status.text = "بيسجّل…"
        recordingNote = ""

        // نوقف معاينة الخلفية ونظهر سطح الـ GL
        try { videoPlayer.pause(); glPreview?.visibility = android.view.View.VISIBLE } catch (_: Throwable) {}
        // الصوت بيتوقف ويرجع للأول؛ التسجيل بياخده من الملف
        player.pause()
        // Rewinds the audio. userPaused is set just after, so onResume will not restart playback
        // during the render.
        player.seekTo(0)
        // Recording takes its audio from the track file, not from playback, so the live player
        // stays paused throughout.
        userPaused = true

        // المقاس والفريمات من اختيار اليوزر (576/720/1080)
        val width = exportWidth
        // The chosen size is copied into locals; the loop below reads exportWidth and exportHeight
        // again for its first candidate.
        val height = exportHeight
        val fps = exportFps
        // Uses the same bitrateFor formula as each attempt below.
        val bitrate = bitrateFor(width, height, fps)
        // For example, a 45,300 ms track at 30 fps gives 1,359 frames; it is at least 1 for very
        // short tracks.
        val totalFrames = (trackDurationMs * fps / 1000).toInt().coerceAtLeast(1)
        // Stale output from an earlier recording is removed before any attempt.
        val output = File(cacheDir, "muslim-export.mp4").apply { if (exists()) delete() }

        // The still from the bundled clip is the fallback background whenever the clip decoder
        // cannot supply a frame.
        val legacyBmp = backgroundStill(width, height)
        val clip = ClipFrames(assets, "studio/background.mp4")
        val legacyCover = Coverer(width, height)
        // The result decides, for the fallback path, whether frames come from the moving clip or
        // the still image.
        val clipStarted = clip.start()
        // A template image or built-in background on screen is the recorded background too; null
        // while the clip or a gallery video shows.
        val picked: Bitmap? = if (pictureView.visibility != View.VISIBLE) null
            else BuiltInBackgrounds.items.getOrNull(selectedBuiltIn)?.let { b ->
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { BuiltInBackgrounds.drawable(b).apply { setBounds(0, 0, width, height); draw(Canvas(it)) } }
            } ?: templates.getOrNull(selectedIndex - 1)?.let { android.graphics.BitmapFactory.decodeFile(it.file.path) }

        log("بدء التسجيل ${Arabic.num(width)}×${Arabic.num(height)} ${Arabic.num(fps)}فريم · ${Arabic.num(totalFrames)} فريم · الخلفية المتحركة: ${if (clipStarted) "شغالة" else "مش شغالة (صورة ثابتة)"}")

        // Holds the array reference current at this moment. startAudio assigns new arrays rather
        // than editing these, so a rebuild during the render does not change this timeline.
        val recTimeline = trackStarts
        // نسخة لوكال من الآيات عشان التسجيل ميتأثرش لو الاختيار اتغيّر
        val recTexts = ArrayList(texts)
        // The track file too, since a new range or reciter applied during the render replaces it.
        val recTrack = lastTrackFile
        // Uses the frame title, or the surah title when the frame title is blank, fixed at the
        // start of recording.
        val startTitle = frameTitle.text.toString().ifBlank { surahTitle.text.toString() }
        // Built with the snapshot texts and timeline, so the overlay drawn into the video cannot
        // change mid-render.
        val recFrames = RecordingFrames(width, height, fps, showSurahOnFrame, showReciterOnFrame,
            startTitle, reciterName, recTexts, recTimeline)

        // Rendering, encoding and the surface wait all run here; UI updates go through
        // runOnUiThread.
        Thread {
            val startAt = System.currentTimeMillis()
            // awaitGlPreview sleeps while polling, so it must run on this thread rather than the
            // main one.
            val surface = awaitGlPreview()
            // المقاس المختار الأول، وبعده مقاسات أصغر لو الجهاز مش شايل
            val candidates = linkedSetOf(
                exportWidth to exportHeight, 720 to 1280, 576 to 1024
            )
            // lastErr keeps only the most recent failure, and that message is what the user sees
            // if every size fails.
            var lastErr: Throwable? = null
            var done = false
            // linkedSetOf keeps insertion order and drops duplicates. From 1080×1920 the order is
            // 1080, then 720, then 576; from 720×1280 it is 720, then 576.
            for ((w, h) in candidates) {
                if (done) break
                // Everything a size needs is rebuilt inside this try, so one failed size cannot
                // poison the next attempt.
                try {
                    // Each size gets its own bitrate, so a fallback from 1080 to 720 at 60 fps
                    // still clamps to 8M.
                    val bitrateLoop = bitrateFor(w, h, fps)
                    val frames = RecordingFrames(w, h, fps, showSurahOnFrame, showReciterOnFrame,
                        startTitle, reciterName, recTexts, recTimeline)
                    val cover = Coverer(w, h)
                    val bg = backgroundStill(w, h)
                    // Deleted again so a partial file from a failed size is not left at the output
                    // path.
                    val out = File(cacheDir, "muslim-export.mp4").apply { if (exists()) delete() }
                    // Tells the user only when the attempt is not the chosen size, and only while
                    // recording is still true.
                    if (w != exportWidth || h != exportHeight) {
                        runOnUiThread {
                            if (recording) status.text = "بيسجّل بمقاس ${Arabic.num(w)}×${Arabic.num(h)}…"
                        }
                    }

                    // مسار الـ GL الأول، ولو فشل نرجع للطريقة القديمة بنفس المقاس
                    val result: VideoRecorder.Result? = try {
                        // The GL path comes first. Any throw from its constructor, from openClip,
                        // from audioSourceFile or from record falls to the Canvas path at the same
                        // size.
                        val glRec = GlRecorder(w, h, fps, bitrateLoop)
                        val clipFd = openClip() ?: throw IllegalStateException("مفيش مقطع خلفية")
                        // record draws text frames at index × 1000 / fps milliseconds; frame 45 at
                        // 30 fps lands at 1,500 ms. A picked picture, drawn opaque under the text,
                        // covers the clip. The second lambda releases RecordingFrames, and the
                        // third reports progress.
                        val glResult = glRec.record(
                            out, totalFrames, audioSourceFile(recTrack), clipFd, surface,
                            { canvas: Canvas, index: Int -> picked?.let { cover.draw(canvas, it) }; frames.draw(canvas, index * 1000L / fps) },
                            { frames.release() },
                            { doneFrames: Int, total: Int -> reportProgress(doneFrames, total, startAt) }
                        )
                        // Converts the GL result to VideoRecorder.Result so both paths share the
                        // code below.
                        val r = VideoRecorder.Result(glResult.file, glResult.durationMs, glResult.frames)
                        log("مسار GL نجح: ${Arabic.num(glResult.frames)} فريم")
                        r
                    } catch (t: Throwable) {
                        // When an exception has no message its class name is used, so the log and
                        // note are never empty.
                        val msg = t.message ?: t.javaClass.simpleName
                        log("مسار GL فشل: $msg — رجوع للطريقة القديمة")
                        // Set from this thread and read by reportProgress's UI callback, so the
                        // fallback reason shows beside the percentage.
                        recordingNote = "بالطريقة القديمة: $msg"
                        runOnUiThread {
                            if (recording) {
                                status.visibility = android.view.View.VISIBLE
                                status.text = "الطريقة السريعة ما اشتغلتش — بيسجّل بالطريقة القديمة"
                            }
                        }
                        // The Canvas fallback draws the background and then the text into each
                        // frame itself, with the same frame-to-millisecond mapping as the GL path.
                        VideoRecorder(w, h, fps, bitrateLoop).record(
                            out, totalFrames, audioSourceFile(recTrack),
                            { canvas: Canvas, index: Int ->
                                val ms = index * 1000L / fps
                                // Reads as "the picked picture; else, if the clip started, its
                                // frame at ms, or bg when that is null; otherwise bg". A bg that is
                                // also null is passed on to cover.draw as is.
                                cover.draw(canvas, picked ?: (if (clipStarted) clip.frameAt(ms) ?: bg else bg))
                                frames.draw(canvas, ms)
                            },
                            { doneFrames: Int, total: Int -> reportProgress(doneFrames, total, startAt) }
                        )
                    }
                    // A null result counts as a failure of this size, so the loop moves on to the
                    // next candidate.
                    if (result == null) throw IllegalStateException("مفيش نتيجة من التسجيل")
                    // Success ends the loop at the next iteration's check; later candidates are
                    // skipped.
                    done = true
                    log("خلص: ${Arabic.num(w)}×${Arabic.num(h)} · ${mb(result.file.length())} ميجا · ${seconds(result.durationMs)}")
                    // The final state is set on the UI thread: buttons restored, file and duration
                    // stored for the result card.
                    runOnUiThread {
                        recording = false
                        lastVideo = result.file
                        lastVideoDurationMs = result.durationMs
                        btnRecord.isEnabled = true
                        btnRecord.text = "●  سجّل فيديو"
                        btnPreview.isEnabled = true
                        status.visibility = android.view.View.VISIBLE
                        // قول لليوزر لو النص ظاهر في الفيديو ولا لأ
                        val textReport = com.ralvovia.video.FrameCheck.ofFile(result.file)?.let { fc ->
                            if (fc.hasText) "· النص باين في الفيديو ✓"
                            else "· النص مش باين في الفيديو"
                        } ?: "· مش قادر أتأكد من النص"
                        // The status shows the size actually produced; the result card below shows
                        // exportWidth and exportHeight.
                        status.text = "خلص التسجيل: ${mb(result.file.length())} ميجا · ${seconds(result.durationMs)} · ${Arabic.num(w)}×${Arabic.num(h)} $textReport"
                        // lastVideoDurationMs is set just above in this same callback, so the card
                        // reads the new duration.
                        showResultCard(result.file)
                    }
                } catch (t: Throwable) {
                    lastErr = t
                }
            }
            // The clip decoder is released once after all attempts, whether a size succeeded or
            // not.
            clip.release()
            runOnUiThread {
                try {
                    glPreview?.visibility = android.view.View.GONE
                    // userPaused was set to true when recording began, so the background only
                    // restarts here if a preview or selection cleared it meanwhile.
                    if (!userPaused) videoPlayer.play()
                } catch (_: Throwable) {}
            }
            // Reached only when every candidate size threw; the UI is unlocked and the last error
            // is shown.
            if (!done) {
                // Falls back from the message to the class name to a fixed text, so the toast
                // always says something.
                val msg = lastErr?.message ?: lastErr?.javaClass?.simpleName ?: "خطأ مش معروف"
                log("فشل التسجيل: $msg")
                runOnUiThread {
                    recording = false
                    btnRecord.isEnabled = true
                    btnRecord.text = "●  سجّل فيديو"
                    btnPreview.isEnabled = true
                    status.visibility = android.view.View.VISIBLE
                    status.text = "التسجيل ما نجحش: $msg"
                    toast("التسجيل ما نجحش: $msg")
                }
            }
        }.start()
    }

    /** لو الحقول فيها مدى غير المطبّق، بنطبّقه ونرجّع true. */
    private fun applyRangeIfChanged(): Boolean {
        // Parses the fields the same way as the focus watcher, so an edit still in focus is caught
        // before preview or recording.
        val (newFrom, newTo) = rangeInFields()
        // No change returns false and the caller carries on with the current audio.
        if (newFrom == curFrom && newTo == curTo) return false
        log("مدى جديد من الحقول: ${Arabic.num(newFrom)} → ${Arabic.num(newTo)}")
        // Starts a rebuild and returns true; callers stop because the old audio has just been
        // released.
        applySelection(curSurah, newFrom, newTo, curName, reciterKey)
        return true
    }

    private fun rangeInFields(): Pair<Int, Int> {
        // Trimmed before parsing; blank or non-numeric input keeps the applied value.
        val from = fromAyah.text.toString().trim().toIntOrNull() ?: curFrom
        val to = toAyah.text.toString().trim().toIntOrNull() ?: curTo
        // from is at least 1 and to is at least from; for example, "7" and "3" give (7, 7).
        return from.coerceAtLeast(1) to to.coerceAtLeast(from.coerceAtLeast(1))
    }

    private fun showLog() {
        val text = try {
            // Reads the same cache file that log writes.
            val f = File(cacheDir, "studio-log.txt")
            // Shows only the last 18 lines so the dialog stays short; read errors become a fixed
            // message.
            if (!f.exists()) "مفيش محاولات مسجّلة لسه"
            else f.readLines().takeLast(18).joinToString("\n")
        } catch (_: Throwable) { "مش قادر أقرأ السجل" }
        android.app.AlertDialog.Builder(this)
            .setTitle("سجل الاستوديو")
            .setMessage(text)
            .setPositiveButton("تمام", null)
            .show()
    }

    private fun log(message: String) {
        try {
            // Kept in cacheDir, so the system may clear it along with the other cache files.
            val f = File(cacheDir, "studio-log.txt")
            // لو السجل كبر، نحتفظ بآخر ٦٠ سطر
            f.appendText("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}  $message\n")
            // Once the file passes 40,000 bytes it is rewritten with its last 60 lines, which
            // bounds its growth.
            if (f.length() > 40_000) {
                val lines = f.readLines().takeLast(60)
                f.writeText(lines.joinToString("\n") + "\n")
            }
        } catch (_: Throwable) { /* السجل مش حرج */ }
    }

    /** المدة كدقائق:ثواني بأرقام عربية. */
    private fun seconds(ms: Long): String {
        // Integer division drops milliseconds: 75,400 ms becomes 75 s.
        val total = ms / 1000
        // Seconds are zero-padded, so 65 s shows as 1:05 and 75 s as 1:15, in Arabic digits.
        return "${Arabic.num((total / 60).toInt())}:${if (total % 60 < 10) "٠" else ""}${Arabic.num((total % 60).toInt())}"
    }

    /** بيغيّر مقاس الخرج. */
    private fun setSize(w: Int, h: Int) {
        // Width and height are set together so they always form one of the presets; the chips and
        // estimate are repainted at once.
        exportWidth = w; exportHeight = h
        paintChips(); updateEstimate()
    }

    /**
     * يعرض كارت الفيديو المسجّل (مشغّل + زر الحفظ + المشاركة)
     * ويحمّل الملف في المشغّل.
     */
    private fun showResultCard(file: File) {
        // Remembers the file shown; the save and share buttons below are rebound to it on every
        // call.
        lastVideo = file
        resultCard.visibility = android.view.View.VISIBLE
        // The size shown comes from the export fields, and the duration from lastVideoDurationMs
        // set by the recording callback.
        resultInfo.text = "المقاس الفعلي: ${Arabic.num(exportWidth)}×${Arabic.num(exportHeight)}  •  المدة: ${seconds(lastVideoDurationMs)}  •  الحجم: ${mb(file.length())} ميجا  •  الصيغة: MP4  •  ${Arabic.num(exportFps)} فريم/ث"
        saveBtn.text = "احفظ الفيديو (${mb(file.length())} ميجا)"
        try {
            // The previous result player is released before a new one is built, so only one stays
            // alive.
            resultExo?.release()
            resultExo = ExoPlayer.Builder(this).build().apply {
                setMediaItem(MediaItem.fromUri(android.net.Uri.fromFile(file)))
                prepare()
                // Prepared but not auto-played, so the result does not start playing over the live
                // audio.
                playWhenReady = false
            }
            resultPlayer.player = resultExo
        } catch (_: Exception) {}
        // The listeners are replaced on every call, so save and share always act on the newest
        // file.
        saveBtn.setOnClickListener { saveToGallery(file) }
        findViewById<View>(R.id.share_btn).setOnClickListener { shareVideo(file) }
        // بعد ما يظهر الكارت نحط الفوكس عليه عشان يشوف النتيجة
        resultCard.post { resultCard.requestFocus() }
    }

    private fun saveToGallery(video: File) {
        try {
            // الملف بيتعلّم «pending» لحد ما النسخ يخلص
            val values = ContentValues().apply {
                // The millisecond timestamp gives each saved copy a distinct display name.
                put(MediaStore.Video.Media.DISPLAY_NAME, "muslim-${System.currentTimeMillis()}.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/مسلم")
                // IS_PENDING hides the entry from other apps until it is set back to 0 after the
                // copy.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val resolver = contentResolver
            // A null insert is turned into an exception, so the catch gives a single failure
            // toast.
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("مش قادر أفتح الجاليري")
            // Copies the cache file into the MediaStore entry; use closes both streams even if the
            // copy throws.
            resolver.openOutputStream(uri)?.use { out -> FileInputStream(video).use { it.copyTo(out) } }
            values.clear()
            // Clears the pending flag, which publishes the finished video to the gallery.
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            toast("اتحفظ في الجاليري ✓")
        } catch (e: Exception) {
            toast("مش قادر أحفظ: ${e.message ?: ""}")
        }
    }

    private fun shareVideo(video: File) {
        try {
            // Every share inserts a new MediaStore entry under the same display name and folder as
            // saved videos, without a pending flag.
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "muslim-share.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/مسلم")
            }
            // Sharing goes through a MediaStore URI rather than the cache file, so the receiving
            // app gets a content URI it can read.
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("مش قادر أجهّز المشاركة")
            // Copies the recording into the new entry before the share sheet opens.
            contentResolver.openOutputStream(uri)?.use { out -> video.inputStream().use { it.copyTo(out) } }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the chosen app read access to the content URI for this intent only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "شارك الفيديو"))
        } catch (e: Exception) {
            toast("مش قادر أشارك: ${e.message ?: ""}")
        }
    }

    private fun togglePlayback() {
        // Ignored during a build or with no audio, so the flag cannot flip while nothing can play.
        if (busy) return
        val player = audioPlayer ?: return
        // One flag drives both players' playWhenReady, so audio and background pause and resume
        // together.
        userPaused = !userPaused
        if (userPaused) {
            player.playWhenReady = false
            videoPlayer.playWhenReady = false
        } else {
            player.playWhenReady = true
            videoPlayer.playWhenReady = true
        }
    }

    /** بدأ من أول — بيوقف الكل ويشغّل من الصفر */
    private fun previewFromStart() {
        // Pending field edits take priority: the range is rebuilt and the preview waits for the
        // next tap.
        if (applyRangeIfChanged()) return           // لو المدى اتغيّر في الحقول، بنطبّقه الأول
        if (busy) return
        val player = audioPlayer ?: run { toast("الصوت لسه بيتجهّز"); return }
        userPaused = false
        // Both players are stopped and rewound before either restarts, so they begin from 0
        // together.
        player.playWhenReady = false                    // وقف
        player.seekTo(0)
        videoPlayer.playWhenReady = false
        videoPlayer.seekTo(0)
        // Forces the tick to repaint the first ayah even if the index it reports equals the one
        // last shown.
        currentAyah = -1                                // يجبر التأشير يبدأ من أول آية
        player.playWhenReady = true                     // شغّل
        videoPlayer.playWhenReady = true
        status.visibility = android.view.View.VISIBLE
        status.text = "بمعاينة من الأول…"
    }

    private fun openPicker() {
        // بنمرر القارئ الحالي عشان أول ما الشاشة تفتح تكون واقفة عليه
        val intent = Intent(this, PickerActivity::class.java)
        // Passes the current reciter so the picker opens on it; the result returns through
        // REQ_PICK.
        intent.putExtra("extra_reciter", reciterKey)
        startActivityForResult(intent, REQ_PICK)
    }

    /** بيستنى سطح المعاينة يجهز لحد ~١٫٥ ثانية. */
    private fun awaitGlPreview(): android.view.Surface? {
        // Without a preview view there is nothing to wait for, and the GL recorder gets a null
        // surface.
        val tex = glPreview ?: return null
        // Polls 150 times with 10 ms sleeps, about 1.5 s, for the TextureView's SurfaceTexture.
        repeat(150) {
            val st = tex.surfaceTexture
            if (tex.isAvailable && st != null) {
                // Wraps the texture in a new Surface for the recorder once the view reports it is
                // available.
                return android.view.Surface(st)
            }
            // Blocks the calling thread, which is why only the recording worker calls this.
            Thread.sleep(10)
        }
        return null
    }

    private fun placeOverlay() {
        // Returns until the overlay has been laid out, since fractions of a zero height would
        // stack everything at the top.
        val h = overlay.height.takeIf { it > 0 } ?: return
        // مواضع نسبية من ارتفاع الإطار: العنوان ١٢٪، الآية ٤٦٪، اسم القارئ ٩٤٪
        frameTitle.y = 0.12f * h - frameTitle.height / 2f
        // y is the top edge, so half the height is subtracted to centre each view. With h = 1600
        // the title centres at 192, the ayah at 736 and the reciter name at 1504.
        ayahText.y = 0.46f * h - ayahText.height / 2f
        // The counter follows the ayah text's bottom edge 6 dp below it, so longer ayahs push it
        // down.
        ayahCounter.y = ayahText.y + ayahText.height + dp(6)
        // Centred at 94% of the height, near the bottom of the frame.
        reciterNameView.y = 0.94f * h - reciterNameView.height / 2f
    }

    private fun syncAyahToAudioClock() {
        // With no timeline or no player the tick does nothing; both are null between a rejected
        // reciter or a build start and startAudio.
        val tl = timeline ?: return
        val player = audioPlayer ?: return
        // The audio position is the clock; the background video is not consulted.
        val pos = player.currentPosition
        // Negative positions are clamped to 0 before the lookup.
        val index = tl.indexAt(if (pos < 0) 0L else pos)
        // Repaints only on a change of ayah, so the 60 ms tick does not rewrite the text every
        // time.
        if (index != currentAyah) {
            currentAyah = index
            ayahText.text = texts.getOrNull(index) ?: ""
            ayahCounter.text = "${Arabic.num(index + 1)} / ${Arabic.num(tl.size)}"
            ayahText.post { placeOverlay() }
        }
    }

    private fun startAudio(uri: Uri, starts: IntArray, ends: IntArray, list: List<String>) {
        releaseAudio()
        // Only file: URIs give a track file that recording can read; asset URIs leave it null.
        lastTrackFile = if (uri.scheme == "file" && uri.path != null) File(uri.path!!) else null
        trackStarts = starts
        trackEnds = ends
        texts.clear(); texts.addAll(list)
        // The timeline is built from the same start and end arrays stored above, so the estimate
        // and the tick agree on track length.
        timeline = AyahTimeline(starts, ends)
        currentAyah = -1
        // A fresh player for every start; releaseAudio has already disposed of the previous one.
        val player = ExoPlayer.Builder(this).build()
        player.setMediaItem(MediaItem.fromUri(uri))
        player.repeatMode = Player.REPEAT_MODE_OFF
        // صوت القارئ: كلام، وبياخد audio focus
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            true
        )
        // Pauses the recitation when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true)
        // لما التلاوة تخلص بنوقف على آخر آية؛ ولو حصل خطأ بنعيد المحاولة بعد نص ثانية
        player.addListener(object : Player.Listener {
            // At the end the last ayah stays shown and the counter reads "n / n". userPaused stops
            // onResume from replaying the finished track.
            override fun onPlaybackStateChanged(state: Int) {
                // Playback-state callbacks come on the player's looper; the UI work still goes
                // through runOnUiThread.
                if (state == Player.STATE_ENDED) {
                    runOnUiThread {
                        userPaused = true
                        // Coerced so an empty text list gives 0, not -1.
                        currentAyah = (texts.size - 1).coerceAtLeast(0)
                        ayahCounter.text = "${Arabic.num(texts.size)} / ${Arabic.num(texts.size)}"
                    }
                }
            }
            // On any playback error, retries from the start after 500 ms. Another error schedules
            // another retry.
            override fun onPlayerError(error: PlaybackException) {
                // Errors from the retry itself are swallowed so the handler cannot crash.
                handler.postDelayed({ try { player.seekTo(0); player.prepare(); player.play() } catch (_: Exception) {} }, 500)
            }
        })
        // Respects a user pause set before the build finished.
        player.playWhenReady = !userPaused
        player.prepare()
        audioPlayer = player
    }

    private fun startVideo() {
        // مشغّل الخلفية: مكتوم ومن غير audio focus، وبيفضّل H.264
        val selector = DefaultTrackSelector(this).apply {
            // Asks the track selector to prefer H.264 video when a file offers several tracks.
            setParameters(buildUponParameters().setPreferredVideoMimeType("video/avc").build())
        }
        // Built with the custom selector; the clip is not looped because repeat mode is off below.
        val player = ExoPlayer.Builder(this).setTrackSelector(selector).build()
        player.repeatMode = Player.REPEAT_MODE_OFF
        // Volume 0 means only the recitation is heard during the preview.
        player.volume = 0f
        // false means no audio focus is requested, so this player never takes focus from the
        // recitation player.
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            /* handleAudioFocus = */ false
        )
        // Prepared with no media item yet; applySelected or the saved-video restore supplies one.
        player.playWhenReady = !userPaused
        player.prepare()
        videoPlayer = player
    }

    /**
     * Short toast on this activity's context; callers use it from the UI thread, including inside
     * runOnUiThread blocks.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
