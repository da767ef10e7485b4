/*
 * Writes 16-bit mono PCM to a WAV file. The constructor empties the file and reserves a 44-byte
 * header with zero sizes. append adds samples, and close rewrites that header with the final
 * sizes, so close must be the last call.
 */
package com.ralvovia.video

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes a 16-bit mono PCM WAV file; close() fills in the header's sizes. */
class WavWriter(file: File, private val sampleRate: Int) {
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0); write(header(0)) }

    var frameCount: Long = 0
        private set

    fun append(pcm: ShortArray) {
        // Each sample takes two bytes, low byte first, so 1000 samples write 2000 bytes.
        val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.asShortBuffer().put(pcm)
        raf.write(buf.array())
        frameCount += pcm.size
    }

    fun close() {
        raf.seek(0)
        raf.write(header(frameCount * 2))
        raf.close()
    }

    private fun header(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + dataBytes).toInt()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        // With one channel of two-byte samples, the byte rate is sampleRate × 2; for example,
        // 44100 Hz gives 88200.
        putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes.toInt())
    }.array()
}
