/*
 * Feeds encoded samples of one video track from an asset through MediaExtractor into a MediaCodec
 * decoder and turns each decoded image into a Bitmap. Callers run start() once, call next()
 * repeatedly, and call release() at the end; next() returns null until start() has succeeded. The
 * extractor, the codec, the two done flags and ok are state shared by start(), next(), rewind()
 * and release(). The nested Companion holds a standalone cover-fit scaling helper.
 */
package com.ralvovia.video;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.nio.ByteBuffer;

/**
 * Decodes the video track of an asset clip frame by frame into bitmaps,
 * looping back to the start once the stream has been fully decoded.
 */
public final class ClipFrames {

    private final AssetManager assets;
    private final String path;
    private MediaExtractor extractor;
    private MediaCodec codec;
    /**
     * inputDone is set once the end-of-stream marker has been queued to the decoder, and
     * outputDone once a buffer carrying that flag has come out; rewind() clears both.
     */
    private boolean inputDone, outputDone;
    private int outWidth, outHeight;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private int trackIndex = -1;

    public ClipFrames(AssetManager assets, String path) {
        this.assets = assets;
        this.path = path;
    }

    /** Open + configure the decoder. Returns false on failure. */
    public boolean start() {
        try {
            MediaExtractor ex = extractor = new MediaExtractor();
            // The asset descriptor can point into a larger file, so its start offset and length
            // bound what the extractor reads; it may be closed once setDataSource returns.
            try (android.content.res.AssetFileDescriptor afd = assets.openFd(path)) {
                ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            int avc = -1, any = -1;
            MediaFormat avcFmt = null, anyFmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                if (mime.equals("video/avc")) { avc = i; avcFmt = f; break; }
                // Skip mjpeg tracks when picking a fallback video track.
                if (any < 0 && !mime.equals("image/vnd.mjpeg") && !mime.equals("video/mjpeg")) {
                    any = i; anyFmt = f;
                }
            }
            // If AVC missing, use the first other video track; if none, bail.
            if (avc < 0 && any >= 0) { avc = any; avcFmt = anyFmt; }
            if (avc < 0 || avcFmt == null) { release(); return false; }
            ex.selectTrack(avc);
            trackIndex = avc;
            outWidth = avcFmt.getInteger(MediaFormat.KEY_WIDTH);
            outHeight = avcFmt.getInteger(MediaFormat.KEY_HEIGHT);
            MediaCodec c = codec = MediaCodec.createDecoderByType(avcFmt.getString(MediaFormat.KEY_MIME));
            // With no surface, decoded frames stay in codec buffers so next() can read them
            // through getOutputImage; flag 0 configures a decoder rather than an encoder.
            c.configure(avcFmt, null, null, 0);
            c.start();
            ok = true;
            return true;
        } catch (Exception e) {
            // Frees the extractor and any codec already made.
            release();
            ok = false;
            return false;
        }
    }

    private boolean ok = false;
    public boolean getOk() { return ok; }

    /**
     * Seeks to the sync sample at or before time 0, flushes the decoder out of its end-of-stream
     * state and clears both done flags so next() queues input again; a failing seek or flush
     * clears ok, and every later next() call then returns null.
     */
    private void rewind() {
        try {
            if (extractor != null) extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            if (codec != null) codec.flush();
            inputDone = false; outputDone = false;
        } catch (Exception e) { ok = false; }
    }

    /**
     * Decode and return the next frame as a bitmap. Returns null if the decoder
     * isn't ready or no frame came out within 200 attempts.
     */
    public Bitmap next() {
        if (extractor == null || codec == null || !ok) return null;
        // Each pass waits up to 5 ms for an input buffer and up to 5 ms for output, so a call that
        // gets no frame blocks for roughly 200 × 10 ms = 2 s before returning null.
        for (int i = 0; i < 200; i++) {
            if (!inputDone) {
                int inIdx = codec.dequeueInputBuffer(5000);
                if (inIdx >= 0) {
                    ByteBuffer ib = codec.getInputBuffer(inIdx);
                    int sz = extractor.readSampleData(ib, 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged end of stream tells the decoder to drain what it holds.
                    if (sz < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(inIdx, 0, sz, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outIdx = codec.dequeueOutputBuffer(info, 5000);
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat f = codec.getOutputFormat();
                outWidth = f.getInteger(MediaFormat.KEY_WIDTH);
                outHeight = f.getInteger(MediaFormat.KEY_HEIGHT);
            } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output ready; if we already saw EOS and exhausted, rewind so
                // the next caller can keep going.
                if (inputDone && outputDone) rewind();
            } else if (outIdx >= 0) {
                Bitmap bmp = null;
                Image img = null;
                try { img = codec.getOutputImage(outIdx); } catch (Exception ig) { /* ignore */ }
                if (img != null) {
                    try { bmp = toBitmap(img); } finally { img.close(); }
                }
                final boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(outIdx, false);
                if (eos) {
                    outputDone = true;
                    // No frame came with end of stream: loop back to the start.
                    if (bmp == null) { rewind(); continue; }
                }
                if (bmp != null) return bmp;
                // A buffer that gave no bitmap does not end the call; once the stream is fully
                // drained the source rewinds and the loop keeps trying.
                if (inputDone && outputDone) rewind();
            }
        }
        return null;
    }

    private Bitmap shown;
    private long shownMs, loopMs, lastPts;

    /** The clip frame at ms (the clip looping): next() decodes forward until a frame reaches ms. */
    public Bitmap frameAt(long ms) {
        while (shown == null || shownMs < ms) {
            Bitmap b = next();
            if (b == null) break;
            long pts = info.presentationTimeUs / 1000;
            if (pts < lastPts) loopMs = shownMs + 1;
            lastPts = pts; shown = b; shownMs = loopMs + pts;
        }
        return shown;
    }

    /**
     * Treats planes 0, 1 and 2 as Y, U and V and passes their buffers, the image size and each
     * plane's row and pixel strides to YuvToBitmap.INSTANCE.convert; any exception yields null.
     */
    private Bitmap toBitmap(Image img) {
        try {
            Image.Plane y  = img.getPlanes()[0];
            Image.Plane u  = img.getPlanes()[1];
            Image.Plane v  = img.getPlanes()[2];
            return YuvToBitmap.INSTANCE.convert(
                y.getBuffer(), u.getBuffer(), v.getBuffer(),
                img.getWidth(), img.getHeight(),
                y.getRowStride(), y.getPixelStride(),
                u.getRowStride(), u.getPixelStride(),
                v.getRowStride(), v.getPixelStride());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each step has its own try, so a failing stop() still lets the codec and extractor be
     * released; nulling the fields and ok makes later next() calls return null.
     */
    public void release() {
        try { if (codec != null) codec.stop(); } catch (Exception ig) {}
        try { if (codec != null) codec.release(); } catch (Exception ig) {}
        try { if (extractor != null) extractor.release(); } catch (Exception ig) {}
        codec = null; extractor = null; ok = false;
    }

    // Convenience helper: build a cover-fit w x h bitmap from a source bitmap.
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Scales by the larger of the width and height ratios so the source covers the whole
         * target, centered, with the overflow cropped. For a 200×100 source into 100×100, k =
         * max(0.5, 1.0) = 1.0, so the drawn rect is 200×100 at left = (100 − 200) / 2 = −50, top
         * 0, and 50 pixels are cut from each side. Each call allocates a new bitmap.
         */
        public Bitmap cover(Bitmap s, int w, int h) {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(0xFF000000);
            float k = Math.max((float) w / s.getWidth(), (float) h / s.getHeight());
            int dw = (int) (s.getWidth() * k), dh = (int) (s.getHeight() * k);
            int left = (w - dw) / 2, top = (h - dh) / 2;
            c.drawBitmap(s, null, new Rect(left, top, left + dw, top + dh),
                new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        }
    }
    public static final Companion Companion = new Companion(null);
}
