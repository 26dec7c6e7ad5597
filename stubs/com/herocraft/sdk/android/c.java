// Stand-in for the maker's SDK font (MIDP Font): the default font over an android.graphics.Paint.
package com.herocraft.sdk.android;

import android.graphics.Paint;
import android.graphics.Typeface;

public class c {
    private static c defaultFont;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private c() {
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(16);
    }

    /** getDefaultFont */
    public static synchronized c a() {
        if (defaultFont == null) {
            defaultFont = new c();
        }
        return defaultFont;
    }

    /** substringWidth */
    public int a(String s, int off, int len) {
        return (int) Math.ceil(paint.measureText(s, off, off + len));
    }

    /** getHeight */
    public int b() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }
}
