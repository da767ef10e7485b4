/*
 * Converts one YUV 4:2:0 image, given as its three planes with their row and pixel strides (as
 * android.media.Image hands them out, planar or semi-planar), into an ARGB_8888 Bitmap using the
 * BT.601 video-range formula. ClipFrames calls it for every decoded clip frame.
 */
package com.ralvovia.video

import android.graphics.Bitmap
import java.nio.ByteBuffer

object YuvToBitmap {
    fun convert(
        y: ByteBuffer, u: ByteBuffer, v: ByteBuffer, width: Int, height: Int,
        yRowStride: Int, yPixelStride: Int, uRowStride: Int, uPixelStride: Int,
        vRowStride: Int, vPixelStride: Int
    ): Bitmap {
        val px = IntArray(width * height)
        for (row in 0 until height) {
            val cr = row / 2
            for (col in 0 until width) {
                val cc = col / 2
                val yy = ((y.get(row * yRowStride + col * yPixelStride).toInt() and 0xFF) - 16).coerceAtLeast(0) * 1192
                val cb = (u.get(cr * uRowStride + cc * uPixelStride).toInt() and 0xFF) - 128
                val crv = (v.get(cr * vRowStride + cc * vPixelStride).toInt() and 0xFF) - 128
                // Fixed point, scaled by 1024 and rounded: R = 1.164Y + 1.596V, G = 1.164Y - 0.391U - 0.813V, B = 1.164Y + 2.018U.
                val r = ((yy + 1634 * crv + 512) shr 10).coerceIn(0, 255)
                val g = ((yy - 400 * cb - 833 * crv + 512) shr 10).coerceIn(0, 255)
                val b = ((yy + 2066 * cb + 512) shr 10).coerceIn(0, 255)
                px[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888)
    }
}
