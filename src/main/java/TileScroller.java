/*
 * Keeps a view-sized offscreen buffer that wraps around, with scrollX/scrollY as the buffer
 * position of the view's top-left corner. When the view target moves, scroll records only the
 * newly exposed strips as dirty rectangles. render, drawTile and drawTileScaled then touch only
 * those strips. drawAll blits the buffer four times so the wrapped content lines up on screen, and
 * clears the dirty list. A caller sets targetX/targetY, then calls scroll, render, the tile draws
 * and drawAll. With the static enabled flag off, no buffer exists and tiles are drawn directly to
 * screen.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

class TileScroller {

    static boolean enabled;
    private int lastX;
    private int lastY;
    int targetX;
    int targetY;
    private int scrollX;
    private int scrollY;
    private boolean dirty;
    private fa image;
    int tileWidth;
    int tileHeight;
    int drawnCount;
    private fq canvas;
    static int screenOffsetX;
    static int screenOffsetY;
    // dirty regions, 6 values each
    private int[] rects;
    private int rectCount;
    static fq screen;

    TileScroller(int w, int h) {
        tileWidth = w;
        tileHeight = h;
        if (enabled) {
            image = fa.a(w, h);
            canvas = image.d();
            rects = new int[6 * 6]; // room for 6 rects
            reset();
        }
    }

    // buffer position x,y; world position cx,cy; size w,h
    private void addClipRects(int x, int y, int cx, int cy, int w, int h) {
        if (image == null || w == 0 || h == 0) {
            return;
        }
        // Wraps the buffer position into the buffer, so negative values and the value tileWidth
        // itself both land in range.
        x = x % tileWidth;
        if (x < 0) {
            x += tileWidth;
        }
        y = y % tileHeight;
        if (y < 0) {
            y += tileHeight;
        }
        // check wrap
        int ox = x + w - tileWidth;
        int oy = y + h - tileHeight;
        if (ox > 0) {
            addClipRects(x, y, cx, cy, w - ox, h);
            addClipRects(tileWidth, y, cx + w - ox, cy, ox, h);
        } else if (oy > 0) {
            addClipRects(x, y, cx, cy, w, h - oy);
            addClipRects(x, tileHeight, cx, cy + h - oy, w, oy);
        } else {
            rects[rectCount++] = x;
            rects[rectCount++] = y;
            rects[rectCount++] = cx;
            rects[rectCount++] = cy;
            rects[rectCount++] = w;
            rects[rectCount++] = h;
        }
    }

    void reset() {
        // all tile get dirty and get redrawn
        rectCount = 0;
        dirty = true;
        addClipRects(scrollX, scrollY, targetX, targetY, tileWidth, tileHeight);
    }

    void render(int fillColor) {
        if (image == null) {
            return;
        }
        canvas.a(fillColor);
        canvas.a(0, 0, tileWidth, tileHeight);
        for (int n = 0; n < rectCount; n += 6) {
            // dimension
            int dw = rects[n + 4];
            int dh = rects[n + 5];
            // buffer coordinates
            int cx = rects[n + 0];
            int cy = rects[n + 1];
            // draw
            canvas.c(cx, cy, dw, dh);
        }
    }

    void drawTile(fa patt, int x, int y, int anchor) {
        if (image == null) {
            // Without a buffer, world coordinates are turned into screen coordinates relative to
            // the view target.
            screen.a(patt, screenOffsetX + x - targetX, screenOffsetY + y - targetY, 0);
            drawnCount++;
            return;
        }
        int pw = patt.c();
        int ph = patt.b();
        for (int clipN = 0; clipN < rectCount; clipN += 6) {
            // source coordinates & dimension
            int rx = rects[clipN + 2];
            int ry = rects[clipN + 3];
            int rw = rects[clipN + 4];
            int rh = rects[clipN + 5];
            // check intersection
            if (!(x + pw > rx && x < rx + rw && y + ph > ry && y < ry + rh)) {
                continue;
            }
            // destination coordinates & dimension
            int cx = rects[clipN + 0];
            int cy = rects[clipN + 1];
            // draw
            canvas.a(cx, cy, rw, rh);
            // Translates world to buffer coordinates. Example: a rect at world 200 with buffer x
            // 40 places a tile at world x 210 at buffer x 50.
            canvas.a(patt, cx + x - rx, cy + y - ry, 0);
            drawnCount++;
        }
    }

    void drawTileScaled(fa patt, int px, int py, int pw, int ph, int trans, int x, int y, int anchor) {
        if (image == null) {
            if (screen != null) {
                screen.a(patt, px, py, pw, ph, trans, screenOffsetX + x - targetX, screenOffsetY + y - targetY, 0);
            }
            drawnCount++;
            return;
        }
        for (int clipN = 0; clipN < rectCount; clipN += 6) {
            // source coordinates & dimension
            int rx = rects[clipN + 2];
            int ry = rects[clipN + 3];
            int rw = rects[clipN + 4];
            int rh = rects[clipN + 5];
            // check intersection
            if (!(x + pw > rx && x < rx + rw && y + ph > ry && y < ry + rh)) {
                continue;
            }
            // destination coordinates & dimension
            int cx = rects[clipN + 0];
            int cy = rects[clipN + 1];
            // draw
            canvas.a(cx, cy, rw, rh);
            canvas.a(patt, px, py, pw, ph, trans, cx + x - rx, cy + y - ry, 0);
            drawnCount++;
        }
    }

    void drawAll(fq g, int x, int y) {
        if (image != null) {
            // The four copies offset by the buffer size stitch the wrapped halves together, so
            // buffer position scrollX appears at screen x.
            g.a(image, x - scrollX, y - scrollY, 0);
            g.a(image, x + tileWidth - scrollX, y - scrollY, 0);
            g.a(image, x - scrollX, y + tileHeight - scrollY, 0);
            g.a(image, x + tileWidth - scrollX, y + tileHeight - scrollY, 0);
            drawnCount = 0;
            rectCount = 0;
            dirty = false;
        }
    }

    void scroll() {
        if (image == null) {
            return;
        }
        // check scrolling
        int sx = targetX - lastX;
        int sy = targetY - lastY;
        if (sx == 0 && sy == 0) {
            // view stand still
            return;
        }
        // slide buffers
        scrollX += sx;
        scrollX %= tileWidth;
        if (scrollX < 0) {
            scrollX += tileWidth;
        }
        scrollY += sy;
        scrollY %= tileHeight;
        if (scrollY < 0) {
            scrollY += tileHeight;
        }
        // While a full redraw has not yet reached drawAll, the whole buffer is marked again rather
        // than adding strips.
        if (dirty) {
            lastX = targetX;
            lastY = targetY;
            reset();
            return;
        }
        // create dirty areas
        if (sx >= 0 && sy >= 0) {
            // moving right-down
            int cx = tileWidth - sx;
            int cy = tileHeight - sy;
            addClipRects(scrollX - sx, scrollY, targetX + cx, targetY, sx, tileHeight);
            addClipRects(scrollX, scrollY - sy, targetX, targetY + cy, cx, tileHeight - cy);
        } else if (sx >= 0 && sy < 0) {
            // moving right-up
            int cx = tileWidth - sx;
            int cy = tileHeight + sy;
            addClipRects(scrollX - sx, scrollY - cy, targetX + cx, lastY, sx, cy);
            addClipRects(scrollX, scrollY, targetX, targetY, tileWidth, -sy);
        } else if (sx < 0 && sy >= 0) {
            // moving left-down
            int cx = tileWidth + sx;
            int cy = tileHeight - sy;
            addClipRects(scrollX, scrollY, targetX, targetY, -sx, tileHeight);
            addClipRects(scrollX - cx, scrollY - sy, lastX, targetY + cy, cx, sy);
        } else {
            // moving left-up
            int cx = tileWidth + sx;
            int cy = tileHeight + sy;
            addClipRects(scrollX, scrollY - cy, targetX, lastY, -sx, cy);
            addClipRects(scrollX, scrollY, targetX, targetY, tileWidth, -sy);
        }
        lastX = targetX;
        lastY = targetY;
    }
}
