/*
 * Cover-fits source bitmaps into one fixed-size ARGB_8888 output with the same scale-and-center
 * math as ClipFrames.Companion.cover, but creates the output bitmap and filtering paint only once.
 */
package com.ralvovia.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Cover-fit a source bitmap into a width x height bitmap (center-crop + scale). */
public final class Coverer {
    private final int width;
    private final int height;
    private Bitmap out;
    private final Paint paint;

    public Coverer(int width, int height) {
        this.width = width;
        this.height = height;
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Each call clears the shared output to black and redraws it, so the same bitmap comes back
     * every time and the next call overwrites it. For 50×100 into 100×100, k = max(2.0, 1.0) =
     * 2.0, giving 100×200 at top = −50.
     */
    public Bitmap cover(Bitmap s) {
        Bitmap bmp = out;
        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out = bmp;
        }
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF000000);
        float k = Math.max((float) width / s.getWidth(), (float) height / s.getHeight());
        int dw = (int) (s.getWidth() * k), dh = (int) (s.getHeight() * k);
        int left = (width - dw) / 2, top = (height - dh) / 2;
        c.drawBitmap(s, null, new Rect(left, top, left + dw, top + dh), paint);
        return bmp;
    }

    /** Draws cover(s) at the canvas origin, or black when there is no source. */
    public void draw(Canvas canvas, Bitmap s) {
        if (s == null) canvas.drawColor(0xFF000000); else canvas.drawBitmap(cover(s), 0f, 0f, null);
    }
}
