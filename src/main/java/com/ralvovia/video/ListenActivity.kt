/*
 * Plays a Quran range chosen through intent extras and shows its ayat as tappable rows,
 * highlighting the one being recited. onCreate renders the rows, then picks a path by reciter: one
 * whole-surah stream, or one media item per ayah with a background cache fill. startPlayback
 * covers a single locally built file with an ayah timeline. In the per-ayah and built-file paths,
 * the tick runnable polls the player every 120 ms to move the highlight and update the position
 * text. The built flag guards every later use of the lateinit player, and onDestroy stops the tick
 * before releasing it.
 */
package com.ralvovia.video

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/**
 * The "listen-and-read" screen: plays the selected range with the selected
 * reciter, showing the ayat with the current one highlighted.
 */
class ListenActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    /**
     * Set only after player is assigned, so toggle, onPause and onDestroy can touch player without
     * hitting an uninitialized lateinit.
     */
    private var built = false

    private lateinit var scroll: ScrollView
    private lateinit var container: LinearLayout
    private lateinit var status: TextView
    private lateinit var position: TextView
    private lateinit var playToggle: TextView
    private lateinit var title: TextView
    private val views = ArrayList<TextView>()
    /**
     * Starts at -1, so the first tick always counts as a change and highlights its row.
     */
    private var current = -1
    private var playing = false
    private var timeline: AyahTimeline? = null

    /**
     * Re-posts itself until onDestroy removes it; startPlayback and streamAyat post it, but
     * startSurahFile does not, so that path gets no highlight or position text.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateFromClock()
            handler.postDelayed(this, 120)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Themes.apply(this)
        setContentView(R.layout.activity_listen)

        container = findViewById(R.id.ayah_container)
        scroll = findViewById(R.id.listen_scroll)
        status = findViewById(R.id.listen_status)
        position = findViewById(R.id.listen_position)
        playToggle = findViewById(R.id.play_toggle)
        title = findViewById(R.id.listen_title)

        findViewById<android.view.View>(R.id.back_btn).setOnClickListener { finish() }
        playToggle.setOnClickListener { toggle() }

        val surah = intent.getIntExtra("extra_surah", 1)
        val from = intent.getIntExtra("extra_from", 1)
        val to = intent.getIntExtra("extra_to", 1)
        val sName = intent.getStringExtra("extra_name").orEmpty()
        val rKey = intent.getStringExtra("extra_reciter") ?: "abdulbasit"
        val reciter = Reciters(assets).byKey(rKey)
        title.text = "سورة $sName — ${reciter.name}"
        playToggle.visibility = android.view.View.GONE

        // subList turns the 1-based inclusive range into a 0-based, end-exclusive slice, so
        // from=3, to=5 yields indices 2, 3 and 4. A bad range or load failure leaves an empty
        // list, and playback still starts with no rows.
        val verses = try {
            QuranData(assets).texts(surah).subList(from - 1, to)
        } catch (e: Exception) {
            emptyList()
        }
        renderAyat(verses)

        status.visibility = android.view.View.VISIBLE
        status.text = "بنجهّز التلاوة…"
        if (!reciter.ayahByAyah) startSurahFile(reciter, surah)
        else streamAyat(reciter, surah, from, to)
    }

    /**
     * Converts dp to pixels by truncation, so at density 2.75 dp(8) is 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun renderAyat(verses: List<String>) {
        container.removeAllViews()
        views.clear()
        verses.forEachIndexed { i, text ->
            val row = TextView(this).apply {
                // Rows are numbered from 1 within the range, so with from=5 the first row shows 1,
                // not 5.
                this.text = "${Arabic.num(i + 1)}.  $text"
                textSize = 19f
                setLineSpacing(dp(10).toFloat(), 1f)
                setPadding(dp(8), dp(12), dp(8), dp(12))
                setTextColor(Themes.color(context, R.attr.cDim))
                setOnClickListener {
                    // With a timeline, this seeks to the ayah's start time inside the one file;
                    // without one, it jumps to media item i at position 0.
                    timeline?.let { player.seekTo(it.startOf(i)) } ?: player.seekTo(i, 0)
                    if (!playing) toggle()
                }
            }
            container.addView(row)
            views += row
        }
    }

    /**
     * Plays a locally built range file, tracking the current ayah through
     * its start/end times.
     */
    private fun startPlayback(built: RangeAudioBuilder.Built) {
        this.built = true
        status.visibility = android.view.View.GONE
        playToggle.visibility = android.view.View.VISIBLE
        // starts and ends let updateFromClock map a playback position to a row index.
        timeline = AyahTimeline(built.starts, built.ends)

        player = ExoPlayer.Builder(this).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(built.file.absolutePath))))
            setAudioAttributes(AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA).build(), true)
            setHandleAudioBecomingNoisy(true)
            playWhenReady = true
            prepare()
            addListener(object : Player.Listener {
                // On end, playing is cleared and the label offers a replay; toggle then seeks back
                // to the start.
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        playing = false
                        playToggle.text = "اسمع تاني ▶"
                    }
                }
            })
        }
        playing = true
        playToggle.text = "إيقاف مؤقت ■"
        handler.post(tick)
    }

    /**
     * The reciter only has whole-surah files: play the surah file as one item.
     */
    private fun startSurahFile(reciter: Reciters.Reciter, surah: Int) {
        status.text = "بيحمّل السورة…"
        // Single item for the whole surah, so the ayah index cannot be derived and timeline stays
        // null.
        val uri = Uri.parse(reciter.surahUrl(surah))

        player = ExoPlayer.Builder(this).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            setAudioAttributes(AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA).build(), true)
            // pause if headphones are unplugged
            setHandleAudioBecomingNoisy(true)
            playWhenReady = true
            prepare()
            addListener(object : Player.Listener {
                // As in the other paths, the end offers a replay from the start.
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) { playing = false; playToggle.text = "اسمع تاني ▶" }
                }
            })
        }
        built = true
        playing = true
        status.visibility = android.view.View.GONE
        playToggle.visibility = android.view.View.VISIBLE
        playToggle.text = "إيقاف مؤقت ■"
        timeline = null
        // no ayah highlight for the surah-file path — the index is unknown
    }

    /**
     * Streams the range as one MediaItem per ayah, using locally cached files
     * where present. In parallel, a background AyahCache fills a local copy
     * of the range.
     */
    private fun streamAyat(reciter: Reciters.Reciter, surah: Int, from: Int, to: Int) {
        val cache = AyahCache(this)
        val items = ArrayList<MediaItem>()
        // Items and rows come from the same from..to order, so media item index i matches row i.
        for (ayah in from..to) {
            val local = cache.fileFor(reciter.folder, surah, ayah)
            // A file counts as cached only if it exists and is over 1000 bytes; anything smaller
            // is streamed from its URL instead. The choice is fixed here, so files the background
            // thread saves later are not used in this session.
            items += MediaItem.fromUri(if (local.exists() && local.length() > 1000)
                Uri.fromFile(local) else Uri.parse(AyahCache.url(reciter.folder, surah, ayah)))
        }
        timeline = null

        player = ExoPlayer.Builder(this).build().apply {
            setMediaItems(items)
            setAudioAttributes(AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA).build(), true)
            setHandleAudioBecomingNoisy(true)
            playWhenReady = true
            prepare()
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Hides the status once the player is ready; onPlayerError shows it again with
                    // an offline or error message.
                    if (state == Player.STATE_READY) status.visibility = android.view.View.GONE
                    if (state == Player.STATE_ENDED) {
                        playing = false
                        playToggle.text = "اسمع تاني ▶"
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    status.visibility = android.view.View.VISIBLE
                    // The offline text points the user to the downloads screen, since a missing
                    // local file cannot be streamed without a network.
                    status.text = if (!isOnline()) "مفيش نت، والسورة دي مش متحمّلة. نزّلها من شاشة التنزيلات وارجع اسمعها."
                    else "مش قادر أجيب التلاوة: ${error.message.orEmpty()}"
                }
            })
        }
        built = true
        playing = true
        status.visibility = android.view.View.GONE
        playToggle.visibility = android.view.View.VISIBLE
        playToggle.text = "إيقاف مؤقت ■"
        handler.post(tick)

        // fill the local copy in the background
        Thread {
            // Cache errors are swallowed because the playlist already falls back to remote URLs.
            try { cache.ensure(reciter.folder, surah, from, to) } catch (e: Exception) { /* playback streams anyway */ }
        }.start()
    }

    private fun toggle() {
        // Taps before any player exists do nothing.
        if (!built) return
        if (playing) { player.pause(); playing = false; playToggle.text = "كمّل ▶" }
        else {
            // after the end, restart from the first item of the range
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0, 0)
            player.play()
            playing = true
            playToggle.text = "إيقاف مؤقت ■"
        }
    }

    private fun updateFromClock() {
        val tl = timeline
        val pos = player.currentPosition
        // Uses the timeline when present; otherwise uses the player's current item index.
        val i = tl?.indexAt(pos) ?: player.currentMediaItemIndex
        if (i != current) {
            // The bounds check skips the initial -1 and any index past the rows, such as when the
            // verse list came back empty.
            if (current in views.indices) {
                views[current].setTextColor(Themes.color(this, R.attr.cDim))
                views[current].setBackgroundResource(0)
            }
            current = i
            if (i in views.indices) {
                views[i].setTextColor(Themes.color(this, R.attr.cInk))
                views[i].setBackgroundResource(R.drawable.card_bg)
                // Scrolls so the row sits 20 dp below the top, clamped at 0 for the first rows.
                scroll.smoothScrollTo(0, (views[i].top - dp(20)).coerceAtLeast(0))
            }
        }
        // Whole seconds of the current position; e.g. 125400 ms gives s=125 and shows 2:05, with
        // the padding digit added for seconds under 10.
        val s = (pos / 1000).toInt()
        // Ayah count from the timeline, or else the number of media items.
        val total = tl?.size ?: player.mediaItemCount
        position.text = "${Arabic.num(i + 1)} / ${Arabic.num(total)}  ·  ${Arabic.num(s / 60)}:${if (s % 60 < 10) "٠" else ""}${Arabic.num(s % 60)}"
    }

    override fun onDestroy() {
        // Removes the tick first, so it cannot read the player after release.
        handler.removeCallbacks(tick)
        if (built) player.release()
        super.onDestroy()
    }

    /**
     * Pauses playback and updates the label; it stays paused until the toggle is tapped again.
     */
    override fun onPause() {
        super.onPause()
        // pause when leaving the screen
        if (built && playing) { player.pause(); playing = false; playToggle.text = "كمّل ▶" }
    }
}
