// Stand-in for the maker's SDK graphics context (MIDP Graphics): draws on an android.graphics.Canvas.
package com.herocraft.sdk.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class fq {
    // MIDP anchor bits
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;
    private static final int BASELINE = 64;
    // MIDP region transform that mirrors about the vertical axis
    private static final int TRANS_MIRROR = 2;

    private final Canvas canvas;
    private final int width;
    private final int height;
    private final Paint fill = new Paint();
    private final Paint pixels = new Paint();
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    private int saveCount;
    // origin set by translate, and the clip in canvas coordinates
    private int tx;
    private int ty;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    fq(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        fill.setStyle(Paint.Style.FILL);
        saveCount = canvas.save();
        reset();
    }

    /** Back to the state a new paint starts with: origin 0,0, the whole surface as clip, black. */
    void reset() {
        tx = 0;
        ty = 0;
        fill.setColor(0xFF000000);
        clip(0, 0, width, height);
    }

    private void clip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = Math.max(w, 0);
        clipH = Math.max(h, 0);
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
    }

    /** setColor(0xRRGGBB) */
    public void a(int rgb) {
        fill.setColor(0xFF000000 | rgb);
    }

    /** translate */
    public void a(int x, int y) {
        tx += x;
        ty += y;
    }

    /** setClip: replaces the clip */
    public void a(int x, int y, int w, int h) {
        clip(x + tx, y + ty, w, h);
    }

    /** clipRect: intersects the clip with the rectangle */
    public void b(int x, int y, int w, int h) {
        int x1 = Math.max(clipX, x + tx);
        int y1 = Math.max(clipY, y + ty);
        int x2 = Math.min(clipX + clipW, x + tx + w);
        int y2 = Math.min(clipY + clipH, y + ty + h);
        clip(x1, y1, x2 - x1, y2 - y1);
    }

    /** fillRect */
    public void c(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, fill);
        }
    }

    /** getClipX */
    public int c() {
        return clipX - tx;
    }

    /** getClipY */
    public int a() {
        return clipY - ty;
    }

    /** getClipWidth */
    public int d() {
        return clipW;
    }

    /** getClipHeight */
    public int b() {
        return clipH;
    }

    private static int left(int x, int w, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - h : y;
    }

    /** drawImage with a MIDP anchor (0 is TOP|LEFT) */
    public void a(fa img, int x, int y, int anchor) {
        Bitmap bitmap = img.bitmap;
        canvas.drawBitmap(bitmap, left(x, bitmap.getWidth(), anchor) + tx, top(y, bitmap.getHeight(), anchor) + ty, pixels);
    }

    /** drawRegion; of the transforms, the game uses 0 (none) and 2 (mirror) */
    public void a(fa img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        int dx = left(x, w, anchor) + tx;
        int dy = top(y, h, anchor) + ty;
        src.set(sx, sy, sx + w, sy + h);
        dst.set(dx, dy, dx + w, dy + h);
        if (transform == TRANS_MIRROR) {
            canvas.save();
            canvas.scale(-1, 1, dx + w / 2f, 0);
            canvas.drawBitmap(img.bitmap, src, dst, pixels);
            canvas.restore();
        } else {
            canvas.drawBitmap(img.bitmap, src, dst, pixels);
        }
    }

    /** drawRGB: ARGB pixels, rows scan apart; without alpha every pixel is opaque */
    public void a(int[] argb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rows = new int[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(argb, off + row * scan, rows, row * w, w);
        }
        if (!alpha) {
            for (int i = 0; i < rows.length; i++) {
                rows[i] |= 0xFF000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(rows, w, h, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, x + tx, y + ty, pixels);
        bitmap.recycle();
    }

    /** drawSubstring in the default font and the current colour */
    public void a(String s, int start, int len, int x, int y, int anchor) {
        c font = c.a();
        Paint paint = font.paint;
        paint.setColor(fill.getColor());
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int baseline;
        if ((anchor & BASELINE) != 0) {
            baseline = y;
        } else if ((anchor & BOTTOM) != 0) {
            baseline = y - metrics.descent;
        } else {
            baseline = y - metrics.ascent;
        }
        canvas.drawText(s, start, start + len, left(x, font.a(s, start, len), anchor) + tx, baseline + ty, paint);
    }
}
