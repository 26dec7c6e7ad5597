// Stand-in for the maker's SDK image (MIDP Image): wraps an android.graphics.Bitmap.
package com.herocraft.sdk.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;

public class fa {
    final Bitmap bitmap;

    private fa(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private static BitmapFactory.Options options() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        return options;
    }

    /** createImage from encoded bytes (PNG and the like) */
    public static fa a(byte[] data, int off, int len) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, off, len, options());
        if (bitmap == null) {
            throw new IllegalArgumentException("image data cannot be decoded");
        }
        return new fa(bitmap);
    }

    /** createImage from a resource "/name": an Android asset */
    public static fa a(String name) throws IOException {
        InputStream in = AppCtrl.context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
        try {
            return a(in);
        } finally {
            in.close();
        }
    }

    /** createImage from a stream */
    public static fa a(InputStream in) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options());
        if (bitmap == null) {
            throw new IOException("image data cannot be decoded");
        }
        return new fa(bitmap);
    }

    /** a mutable image, white as MIDP makes it */
    public static fa a(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new fa(bitmap);
    }

    /** getGraphics of a mutable image */
    public fq d() {
        return new fq(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** createRGBImage; without alpha every pixel is opaque */
    public static fa a(int[] argb, int w, int h, boolean alpha) {
        int[] colors = argb;
        if (!alpha) {
            colors = new int[w * h];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = argb[i] | 0xFF000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, w, 0, 0, w, h);
        return new fa(bitmap);
    }

    /** createImage of a region; transform 0 (none) or 2 (mirror) as in fq */
    public static fa a(fa src, int x, int y, int w, int h, int transform) {
        if (transform == 2) {
            Matrix mirror = new Matrix();
            mirror.setScale(-1, 1);
            return new fa(Bitmap.createBitmap(src.bitmap, x, y, w, h, mirror, false));
        }
        return new fa(Bitmap.createBitmap(src.bitmap, x, y, w, h));
    }

    /** getWidth */
    public int c() {
        return bitmap.getWidth();
    }

    /** getHeight */
    public int b() {
        return bitmap.getHeight();
    }

    /** getRGB as ARGB */
    public void a(int[] dst, int off, int scan, int x, int y, int w, int h) {
        bitmap.getPixels(dst, off, scan, x, y, w, h);
    }
}
