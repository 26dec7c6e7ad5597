/*
 * Bitmap font held in five parallel arrays (characters, x and y offsets, advances, glyph images)
 * that share one index per glyph. load reads numbered .fnt/.pak page pairs and appends each page's
 * glyphs. sortGlyphs then orders every array by character so findGlyph can binary-search. drawText
 * and measureText walk a string with the same advance rules, so measured and drawn widths match.
 * When nativeMode is set, drawing, measuring and line height go through g.a and c.a() instead of
 * the arrays. Any method that adds or moves glyphs must keep all five arrays the same length and
 * in step.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GlyphFont {

    /**
     * Ascending after load, and findGlyph relies on this order. A character that addGlyph adds new
     * sits outside that order until sortGlyphs runs again.
     */
    private char[] chars;
    /**
     * Per-glyph pen offsets and advance, stored as bytes, so each value is limited to -128..127.
     * Index i belongs to chars[i].
     */
    private byte[] xOffsets;
    private byte[] yOffsets;
    private byte[] advances;
    /**
     * Advance of the space entry from the .fnt data. Spaces get no glyph image.
     */
    private int spaceWidth;
    private int lineHeight;

    private fa[] glyphImages;

    /**
     * Extra pixels added after every glyph and space, including the last one, by both drawText and
     * measureText.
     */
    int letterSpacing = 0;
    /**
     * Colour passed to g.a before native drawing. The tint constructor stores its tintColor here
     * even when it is negative.
     */
    private int nativeStyle;
    private boolean nativeMode = false;

    GlyphFont(String spriteBase) {
        this(spriteBase, -1);
    }

    /**
     * A tintColor of 0 or more recolours glyph images through ColorTint while loading. A negative
     * value loads them unchanged.
     */
    GlyphFont(String spriteBase, int tintColor) {
        this.nativeStyle = tintColor;
        load(spriteBase, tintColor >= 0 ? new ColorTint(tintColor, 256, 0) : null);
    }

    GlyphFont(String spriteBase, ColorFilter filter) {
        load(spriteBase, filter);
    }

    /**
     * Linear scan used by sortGlyphs. It returns the first match or -1.
     */
    private static int indexOfChar(char[] arr, char target) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == target) return i;
        }
        return -1;
    }

    private void swapBytes(byte[] arr, int a, int b) {
        byte tmp = arr[a];
        arr[a] = arr[b];
        arr[b] = tmp;
    }

    // Shell sort with halving gaps
    private static void shellSort(char[] arr) {
        for (int gap = arr.length >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < arr.length; i++) {
                char key = arr[i];
                int j = i - gap;
                while (j >= 0 && arr[j] > key) {
                    arr[j + gap] = arr[j];
                    j -= gap;
                }
                arr[j + gap] = key;
            }
        }
    }

    private void swapChars(char[] arr, int a, int b) {
        char tmp = arr[a];
        arr[a] = arr[b];
        arr[b] = tmp;
    }

    private void swapImages(fa[] arr, int a, int b) {
        fa tmp = arr[a];
        arr[a] = arr[b];
        arr[b] = tmp;
    }

    /**
     * Returns a new array of exactly newLen entries, copying as many leading values as fit. A null
     * source gives an all-zero array, and a smaller newLen truncates.
     */
    private static byte[] resizeBytes(byte[] src, int newLen) {
        byte[] dst = new byte[newLen];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        }
        return dst;
    }

    /**
     * Same copy-and-truncate rule as resizeBytes.
     */
    private static char[] resizeChars(char[] src, int newLen) {
        char[] dst = new char[newLen];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        }
        return dst;
    }

    /**
     * Same copy-and-truncate rule as resizeBytes; new slots are null.
     */
    private static fa[] resizeImages(fa[] src, int newLen) {
        fa[] dst = new fa[newLen];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        }
        return dst;
    }

    /**
     * Binary search over the sorted chars, returning the index or -1. chars must be non-null and
     * non-empty, since chars[chars.length - 1] is read at once.
     */
    int findGlyph(char ch) {
        int lo = 0;
        int hi = chars.length - 1;
        // The loop stops with lo and hi adjacent and only tests lo, so the last entry is checked
        // here first. For {'A','B','C'} and 'C' this sets lo to 2 and returns 2; without it lo
        // ends at 1 and the result is -1.
        if (chars[hi] == ch) {
            lo = hi;
        }
        while (hi - lo > 1) {
            int mid = (hi + lo) >> 1;
            if (chars[mid] > ch) {
                hi = mid;
            } else if (chars[mid] < ch) {
                lo = mid;
            } else {
                // An exact hit collapses both bounds so the loop ends.
                hi = lo = mid;
            }
        }
        return ch == chars[lo] ? lo : -1;
    }

    int drawString(fq g, String text, int x, int y, int anchor) {
        return drawText(g, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Returns the drawn width in bitmap mode and 0 in native mode. With a null g it draws nothing
     * but still returns the width.
     */
    int drawText(fq g, String text, int start, int len, int x, int y, int anchor) {
        int width = 0;
        if (nativeMode) {
            // With neither horizontal bit (1 or 8) set, bit 4 is added. With none of 0x40, 0x20 or
            // 2 set, 0x10 is added. Either way the native call gets both a horizontal and a
            // vertical bit.
            if ((anchor & 0x9) == 0) {
                anchor |= 4;
            }
            if ((anchor & 0x62) == 0) {
                anchor |= 0x10;
            }
            // Bit 2 is handled here by moving y up half a line and swapping the bit for 0x10, so
            // the native call never sees bit 2.
            if ((anchor & 2) != 0) {
                y -= getLineHeight() >> 1;
                anchor = (anchor & ~2) | 0x10;
            }
            g.a(nativeStyle);
            // Any exception from the native draw is dropped and the method still returns 0.
            try {
                g.a(text, start, len, x, y, anchor);
            } catch (Exception e) {
            }
        } else {
            // Bit 1 shifts x left by half the measured width and bit 8 by the full width. Example:
            // advances 5 and 6 with letterSpacing 1 measure 13, so bit 1 moves x left by 6.
            if ((anchor & 1) != 0) {
                x -= measureText(text, start, len) >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= measureText(text, start, len);
            }
            // Bit 2 raises the text by half the line height and 0x20 by a full line. lineHeight
            // comes from the last .fnt page read.
            if ((anchor & 2) != 0) {
                y -= getLineHeight() >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= getLineHeight();
            }
            int penX = x;
            for (int i = start; i < start + len; i++) {
                char ch = text.charAt(i);
                if (ch == ' ') {
                    penX += spaceWidth + letterSpacing;
                } else {
                    int idx = findGlyph(ch);
                    // Characters without a glyph are skipped without moving the pen, matching
                    // measureText.
                    if (idx != -1) {
                        if (g != null) {
                            // Each glyph is drawn with anchor 20 (bits 0x10 and 4) at its stored
                            // offsets from the pen.
                            g.a(glyphImages[idx], penX + xOffsets[idx], y + yOffsets[idx], 20);
                        }
                        penX += advances[idx] + letterSpacing;
                    }
                }
            }
            // Taken from the anchor-adjusted x, so the result equals measureText for the same
            // range.
            width = penX - x;
        }
        return width;
    }

    /**
     * Sums the same amounts drawText advances by: spaceWidth plus letterSpacing for a space, the
     * glyph's advance plus letterSpacing otherwise, and nothing for unknown characters.
     */
    int measureText(String text, int start, int len) {
        int width = 0;
        if (nativeMode) {
            width = com.herocraft.sdk.android.c.a().a(text, start, len);
        } else {
            for (int i = start; i < start + len; i++) {
                char ch = text.charAt(i);
                if (ch == ' ') {
                    width += spaceWidth + letterSpacing;
                } else {
                    int idx = findGlyph(ch);
                    if (idx != -1) {
                        width += advances[idx] + letterSpacing;
                    }
                }
            }
        }
        return width;
    }

    int stringWidth(String text) {
        return measureText(text, 0, text.length());
    }

    /**
     * Sorts a copy of chars, then for each position i finds where sorted[i] currently sits and
     * swaps that slot into i across all five arrays, so per-glyph data moves together. Example:
     * {'C','A','B'} becomes {'A','C','B'} after i=0 and {'A','B','C'} after i=1.
     */
    void sortGlyphs() {
        char[] sorted = new char[chars.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = chars[i];
        }
        shellSort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            int idx = indexOfChar(chars, sorted[i]);
            swapChars(chars, i, idx);
            swapImages(glyphImages, i, idx);
            swapBytes(xOffsets, i, idx);
            swapBytes(yOffsets, i, idx);
            swapBytes(advances, i, idx);
        }
    }

    /**
     * An existing character is overwritten in place. A new one grows every array by one and lands
     * at the end. Values are cast to byte, so an advance of 200 is stored as -56.
     */
    void addGlyph(char ch, fa img, int xOff, int yOff, int advance) {
        int idx = findGlyph(ch);
        if (idx < 0) {
            idx = chars.length;
            ensureCapacity(idx + 1);
        }
        chars[idx] = ch;
        xOffsets[idx] = (byte) xOff;
        yOffsets[idx] = (byte) yOff;
        advances[idx] = (byte) advance;
        glyphImages[idx] = img;
    }

    /**
     * Shifts every y offset, including the space entry. Results wrap within the byte range.
     */
    void adjustYOffsets(int delta) {
        for (int i = 0; i < yOffsets.length; i++) {
            yOffsets[i] = (byte) (yOffsets[i] + delta);
        }
    }

    /**
     * Adds an independent random amount from CommonUtils.randomInRange to each y offset.
     */
    void jitterYOffsets(int min, int max) {
        for (int i = 0; i < yOffsets.length; i++) {
            yOffsets[i] = (byte) (yOffsets[i] + CommonUtils.randomInRange(min, max));
        }
    }

    int getLineHeight() {
        return nativeMode ? com.herocraft.sdk.android.c.a().b() : lineHeight;
    }

    /**
     * Sets all five arrays to exactly desired entries and keeps existing data up to that length. A
     * smaller value drops glyphs from the end.
     */
    void ensureCapacity(int desired) {
        chars = resizeChars(chars, desired);
        xOffsets = resizeBytes(xOffsets, desired);
        yOffsets = resizeBytes(yOffsets, desired);
        advances = resizeBytes(advances, desired);
        glyphImages = resizeImages(glyphImages, desired);
    }

    /**
     * Replaces each glyph image with a glowing copy in a buffer of w+8 by h+8. The base is tinted
     * to color, blurred, alpha-faded and blurred again, then blended with the untinted mask.
     * Offsets drop by 4 to match the 4-pixel margin the larger buffer adds. Glyphs with no image,
     * such as the space, are skipped.
     */
    void addGlow(int color) {
        for (int i = 0; i < chars.length; i++) {
            fa img = glyphImages[i];
            if (img == null) {
                continue;
            }
            int w = img.c();
            int h = img.b();

            int[] base = SpriteSheet.toPixelBuffer(img, 4);
            int[] mask = SpriteSheet.toPixelBuffer(img, 4);

            int sw = w + 8;
            int sh = h + 8;

            new ColorTint(color, 256, 0).tintPixels(base);
            SpriteSheet.blurPixels(base, sw, sh, 4);
            SpriteSheet.fadeAlpha(base, 1);
            SpriteSheet.blurPixels(base, sw, sh, 4);

            SpriteSheet.blendPixels(base, mask);
            glyphImages[i] = fa.a(base, sw, sh, true);
            xOffsets[i] = (byte) (xOffsets[i] - 4);
            yOffsets[i] = (byte) (yOffsets[i] - 4);

            // One loading tick per processed glyph.
            GameController.tickLoading();
        }
    }

    /**
     * Reads path0.fnt/path0.pak, path1.fnt/path1.pak and so on until a .fnt cannot be opened. Each
     * page holds an unsigned-byte glyph count, then per glyph a char and three bytes (x offset, y
     * offset, advance), then a line-height byte.
     */
    void load(String path, ColorFilter filter) {
        GameController.traceLoad("font " + path);
        nativeMode = false;

        boolean done = false;
        for (int page = 0; !done; page++) {
            InputStream is = Main.openResource(path + page + ".fnt");
            if (is == null) {
                done = true;
                continue;
            }

            DataInputStream dis = new DataInputStream(is);
            if (dis == null) {
                done = true;
                continue;
            }

            InputStream imgStream = Main.openResource(path + page + ".pak");
            ImagePack images = new ImagePack(imgStream, filter);

            try {
                int count = dis.readUnsignedByte();
                int offset = 0;
                // Glyphs from earlier pages are kept and the arrays grow by this page's count.
                // Example: 40 glyphs already loaded and a page count of 20 give arrays of 60,
                // filled from index 40.
                if (chars != null) {
                    count += chars.length;
                    offset += chars.length;
                }
                ensureCapacity(count);
                for (int i = 0; i < count - offset; i++) {
                    chars[i + offset] = dis.readChar();
                    xOffsets[i + offset] = dis.readByte();
                    yOffsets[i + offset] = dis.readByte();
                    advances[i + offset] = dis.readByte();
                    // The space entry only sets spaceWidth, and its image slot stays null.
                    if (chars[i + offset] == ' ') {
                        spaceWidth = advances[i + offset];
                    } else {
                        // Images are keyed by the glyph's position within this page, not its index
                        // in the arrays.
                        glyphImages[i + offset] = images.getImage(i + "");
                    }
                }
                lineHeight = dis.readByte();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                dis.close();
                imgStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs once after all pages, so findGlyph sees the characters of every page in order.
        sortGlyphs();
    }
}
