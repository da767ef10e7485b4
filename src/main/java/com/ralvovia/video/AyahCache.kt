package com.ralvovia.video

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Lasting per-ayah audio copies: filesDir/ayah/<folder>/<sss><aaa>.mp3, fetched from the per-ayah audio
 * server. A file counts as ready when it exists and is over 1000 bytes, as elsewhere in the app.
 */
class AyahCache(context: Context) {
    private val root = File(context.filesDir, "ayah")

    fun fileFor(folder: String, surah: Int, ayah: Int): File =
        File(File(root, folder), String.format(Locale.US, "%03d%03d.mp3", surah, ayah))

    fun isReady(folder: String, surah: Int, ayah: Int): Boolean =
        fileFor(folder, surah, ayah).let { it.exists() && it.length() > 1000 }

    /** How many ayahs from `from` on are ready without a gap. */
    fun cachedPrefix(folder: String, surah: Int, from: Int, to: Int): Int {
        var n = 0
        while (from + n <= to && isReady(folder, surah, from + n)) n++
        return n
    }

    /** Downloads the missing ayahs of the range; one that fails stays missing and the rest go on. */
    @JvmOverloads
    fun ensure(folder: String, surah: Int, from: Int, to: Int, onProgress: ((Int, Int) -> Unit)? = null) {
        val total = to - from + 1
        for (ayah in from..to) {
            if (!isReady(folder, surah, ayah)) {
                try { download(url(folder, surah, ayah), fileFor(folder, surah, ayah)) } catch (_: IOException) { }
            }
            onProgress?.invoke(ayah - from + 1, total)
        }
    }

    private fun download(url: String, dest: File) {
        dest.parentFile?.mkdirs()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        try {
            if (conn.responseCode != 200) throw IOException("HTTP " + conn.responseCode)
            val tmp = File(dest.path + ".part")
            conn.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
            if (tmp.length() <= 1000) { tmp.delete(); throw IOException("ملف صغير") }
            if (!tmp.renameTo(dest)) { dest.delete(); tmp.copyTo(dest, true); tmp.delete() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The per-ayah audio server; a setting so that it can point at a server on this machine. */
        @JvmStatic
        var base = "https://everyayah.com/data/"

        @JvmStatic
        fun url(folder: String, surah: Int, ayah: Int): String =
            base + folder + "/" + String.format(Locale.US, "%03d%03d.mp3", surah, ayah)
    }
}
