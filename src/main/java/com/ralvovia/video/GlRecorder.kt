/*
 * The fast recorder: the background clip is decoded onto a SurfaceTexture, drawn cover-fit with
 * the text layer (a Canvas-drawn bitmap) on top through EGL/GLES into the H.264 encoder's input
 * surface, and into the preview surface when one is given; the audio is muxed as in VideoRecorder.
 * Any failure throws, and StudioActivity then records the same size with VideoRecorder.
 */
package com.ralvovia.video

import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GlRecorder(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    private val lock = Object()
    private var frameReady = false
    private lateinit var ex: MediaExtractor
    private lateinit var dec: MediaCodec
    private lateinit var st: SurfaceTexture
    private val info = MediaCodec.BufferInfo()
    private var held = -1
    private var heldMs = 0L
    private var loopMs = 0L
    private var inputDone = false
    private var haveFrame = false

    fun record(out: File, totalFrames: Int, audioFile: File, clipFd: AssetFileDescriptor, preview: Surface?,
               drawText: (Canvas, Int) -> Unit, release: () -> Unit, progress: (Int, Int) -> Unit): VideoRecorder.Result {
        val audio = AacTrack.encode(audioFile)
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        var sink: Mp4Sink? = null
        var ctx = EGL14.EGL_NO_CONTEXT
        val surfaces = ArrayList<EGLSurface>()
        var input: Surface? = null
        var clipSurface: Surface? = null
        try {
            sink = Mp4Sink(out, audio, fps)
            enc.configure(avcFormat(width, height, fps, bitrate, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface),
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            input = enc.createInputSurface()
            enc.start()
            val v = IntArray(2)
            check(EGL14.eglInitialize(dpy, v, 0, v, 1)) { "EGL مش شغال" }
            val cfg = arrayOfNulls<android.opengl.EGLConfig>(1)
            EGL14.eglChooseConfig(dpy, intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, 0x3142 /* EGL_RECORDABLE_ANDROID */, 1, EGL14.EGL_NONE),
                0, cfg, 0, 1, v, 0)
            checkNotNull(cfg[0]) { "مفيش إعداد EGL مناسب" }
            ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            check(ctx != EGL14.EGL_NO_CONTEXT) { "مفيش سياق EGL" }
            val none = intArrayOf(EGL14.EGL_NONE)
            val encSurf = EGL14.eglCreateWindowSurface(dpy, cfg[0], input, none, 0)
            check(encSurf != EGL14.EGL_NO_SURFACE) { "سطح الإنكودر ما اتعملش" }
            surfaces += encSurf
            val prevSurf = preview?.let { EGL14.eglCreateWindowSurface(dpy, cfg[0], it, none, 0) }
                ?.takeIf { it != EGL14.EGL_NO_SURFACE }?.also { surfaces += it }
            check(EGL14.eglMakeCurrent(dpy, encSurf, encSurf, ctx)) { "EGL makeCurrent فشل" }

            val oesProg = program("#extension GL_OES_EGL_image_external : require\nprecision mediump float;" +
                "varying vec2 vTc; uniform samplerExternalOES uTex0; void main(){ gl_FragColor = texture2D(uTex0, vTc); }")
            val texProg = program("precision mediump float; varying vec2 vTc; uniform sampler2D uTex0;" +
                " void main(){ gl_FragColor = texture2D(uTex0, vTc); }")
            val tex = IntArray(2).also { GLES20.glGenTextures(2, it, 0) }
            for ((i, target) in listOf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_2D).withIndex()) {
                GLES20.glBindTexture(target, tex[i])
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            }
            val textBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val textCanvas = Canvas(textBmp)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textBmp, 0)

            // The clip decoder renders into a SurfaceTexture on the OES texture.
            st = SurfaceTexture(tex[0])
            st.setOnFrameAvailableListener { synchronized(lock) { frameReady = true; lock.notifyAll() } }
            clipSurface = Surface(st)
            ex = MediaExtractor()
            if (clipFd.declaredLength < 0) ex.setDataSource(clipFd.fileDescriptor)
            else ex.setDataSource(clipFd.fileDescriptor, clipFd.startOffset, clipFd.length)
            val track = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            val fmt = ex.getTrackFormat(track)
            ex.selectTrack(track)
            dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            dec.configure(fmt, clipSurface, null, 0)
            dec.start()
            // The decoder applies the rotation to the surface (it is in the texture matrix), so
            // only the cover-fit sizes swap.
            val turned = fmt.containsKey(MediaFormat.KEY_ROTATION) && fmt.getInteger(MediaFormat.KEY_ROTATION) % 180 != 0
            val cw = fmt.getInteger(if (turned) MediaFormat.KEY_HEIGHT else MediaFormat.KEY_WIDTH).toFloat()
            val ch = fmt.getInteger(if (turned) MediaFormat.KEY_WIDTH else MediaFormat.KEY_HEIGHT).toFloat()
            val k = maxOf(width / cw, height / ch)
            val scale = floatArrayOf(width / (cw * k), height / (ch * k))
            val stMatrix = FloatArray(16)
            val flip = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)
            val one = floatArrayOf(1f, 1f)
            val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).apply { position(0) }

            fun layer(prog: Int, target: Int, t: Int, m: FloatArray, s: FloatArray) {
                GLES20.glUseProgram(prog)
                GLES20.glBindTexture(target, t)
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTexM"), 1, false, m, 0)
                GLES20.glUniform2fv(GLES20.glGetUniformLocation(prog, "uScale"), 1, s, 0)
                GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad)
                GLES20.glEnableVertexAttribArray(0)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            }
            fun frame(surf: EGLSurface) {
                val wh = IntArray(2)
                EGL14.eglQuerySurface(dpy, surf, EGL14.EGL_WIDTH, wh, 0)
                EGL14.eglQuerySurface(dpy, surf, EGL14.EGL_HEIGHT, wh, 1)
                GLES20.glViewport(0, 0, wh[0], wh[1])
                GLES20.glClearColor(0f, 0f, 0f, 1f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                if (haveFrame) layer(oesProg, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0], stMatrix, scale)
                GLES20.glEnable(GLES20.GL_BLEND)
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                layer(texProg, GLES20.GL_TEXTURE_2D, tex[1], flip, one)
                GLES20.glDisable(GLES20.GL_BLEND)
            }

            for (i in 0 until totalFrames) {
                val ms = i * 1000L / fps
                advanceTo(ms)
                st.getTransformMatrix(stMatrix)
                textBmp.eraseColor(0)
                drawText(textCanvas, i)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[1])
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textBmp)
                frame(encSurf)
                EGLExt.eglPresentationTimeANDROID(dpy, encSurf, i * 1_000_000_000L / fps)
                check(EGL14.eglSwapBuffers(dpy, encSurf)) { "eglSwapBuffers فشل" }
                if (prevSurf != null && EGL14.eglMakeCurrent(dpy, prevSurf, prevSurf, ctx)) {
                    frame(prevSurf)
                    EGL14.eglSwapBuffers(dpy, prevSurf)
                    EGL14.eglMakeCurrent(dpy, encSurf, encSurf, ctx)
                }
                sink.drain(enc, false)
                progress(i + 1, totalFrames)
            }
            enc.signalEndOfInputStream()
            sink.drain(enc, true)
            return sink.finish() ?: throw IllegalStateException("الإنكودر ما طلّعش فريمات")
        } finally {
            release()
            if (::dec.isInitialized) { try { dec.stop() } catch (_: Exception) {}; dec.release() }
            if (::ex.isInitialized) ex.release()
            clipSurface?.release()
            if (::st.isInitialized) st.release()
            try { enc.stop() } catch (_: Exception) {}
            enc.release()
            input?.release()
            sink?.release()
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            for (s in surfaces) EGL14.eglDestroySurface(dpy, s)
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
            EGL14.eglReleaseThread()
            try { clipFd.close() } catch (_: Exception) {}
        }
    }

    /** Shows the last clip frame at or before ms; the clip loops, its times adding up across loops. */
    private fun advanceTo(ms: Long) {
        while (true) {
            if (held < 0) held = nextOutput()
            if (haveFrame && heldMs > ms) return
            dec.releaseOutputBuffer(held, true)
            held = -1
            synchronized(lock) {
                val until = System.currentTimeMillis() + 2500
                while (!frameReady) {
                    val left = until - System.currentTimeMillis()
                    check(left > 0) { "فريم الخلفية ما وصلش" }
                    lock.wait(left)
                }
                frameReady = false
            }
            st.updateTexImage()
            haveFrame = true
        }
    }

    private fun nextOutput(): Int {
        repeat(1000) {
            if (!inputDone) {
                val i = dec.dequeueInputBuffer(5000)
                if (i >= 0) {
                    val n = ex.readSampleData(dec.getInputBuffer(i)!!, 0)
                    if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                }
            }
            val o = dec.dequeueOutputBuffer(info, 5000)
            if (o >= 0 && info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                dec.releaseOutputBuffer(o, false)
                ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                dec.flush()
                inputDone = false
                loopMs = heldMs + 1
            } else if (o >= 0) {
                heldMs = loopMs + info.presentationTimeUs / 1000
                return o
            }
        }
        throw IllegalStateException("مقطع الخلفية مش بيتفك")
    }

    private fun program(frag: String): Int {
        val p = GLES20.glCreateProgram()
        val vert = "attribute vec2 aPos; uniform mat4 uTexM; uniform vec2 uScale; varying vec2 vTc;" +
            " void main(){ gl_Position = vec4(aPos, 0.0, 1.0); vTc = (uTexM * vec4(0.5 + aPos * 0.5 * uScale, 0.0, 1.0)).xy; }"
        for ((type, src) in listOf(GLES20.GL_VERTEX_SHADER to vert, GLES20.GL_FRAGMENT_SHADER to frag)) {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            val ok = IntArray(1).also { GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, it, 0) }
            check(ok[0] != 0) { "shader: " + GLES20.glGetShaderInfoLog(s) }
            GLES20.glAttachShader(p, s)
        }
        GLES20.glBindAttribLocation(p, 0, "aPos")
        GLES20.glLinkProgram(p)
        val ok = IntArray(1).also { GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, it, 0) }
        check(ok[0] != 0) { "program: " + GLES20.glGetProgramInfoLog(p) }
        return p
    }
}
