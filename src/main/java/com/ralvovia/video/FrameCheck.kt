/*
 * Checks a recorded video: takes the frame from the middle of the file and looks for the overlay
 * text in the band where the ayah is drawn (around 46 % of the height). hasText is true when
 * enough light pixels show there; ofFile returns null when the file cannot be read.
 */
package com.ralvovia.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

class FrameCheck(val hasText: Boolean) {
    companion object {
        @JvmStatic
        fun ofFile(file: File): FrameCheck? {
            val r = MediaMetadataRetriever()
            return try {
                r.setDataSource(file.path)
                val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                r.getFrameAtTime(ms * 500, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { of(it) }
            } catch (_: Exception) {
                null
            } finally {
                try { r.release() } catch (_: Exception) {}
            }
        }

        /** Light means every channel above 200; 0.3 % of the band is enough for a line of text. */
        private fun of(frame: Bitmap): FrameCheck {
            val top = (frame.height * 0.30f).toInt()
            val rows = (frame.height * 0.32f).toInt().coerceAtLeast(1)
            val px = IntArray(frame.width * rows)
            frame.getPixels(px, 0, frame.width, 0, top, frame.width, rows)
            val light = px.count { (it shr 16 and 0xFF) > 200 && (it shr 8 and 0xFF) > 200 && (it and 0xFF) > 200 }
            return FrameCheck(light >= px.size * 0.003f)
        }
    }
}
