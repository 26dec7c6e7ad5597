// Stand-in for the maker's SDK game canvas (MIDP Canvas) as an Android View: paints through a(fq) into an offscreen bitmap.
package com.herocraft.sdk.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public abstract class ed extends View {
    /** key codes the game receives for Android's Back and Menu keys */
    static final int KEY_BACK = 1048560;
    static final int KEY_MENU = 1048561;
    // MIDP key codes of the direction keys and fire
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;

    private Bitmap frame;
    private fq graphics;
    // A repaint paints the game into the offscreen frame on the main looper, as MIDP paints after repaint();
    // onDraw only shows the frame. So frames are painted wherever Android draws the view or not (Robolectric).
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean framePending;
    private final Runnable frameTask = new Runnable() {
        public void run() {
            paintFrame();
        }
    };

    protected ed() {
        super(AppCtrl.context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        AppCtrl.view = this;
    }

    /** setFullScreenMode */
    public void a(boolean fullScreen) {
        setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** getGameAction: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 0 for other keys */
    public int c(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
                return 1;
            case KEY_LEFT:
                return 2;
            case KEY_RIGHT:
                return 5;
            case KEY_DOWN:
                return 6;
            case KEY_FIRE:
                return 8;
            default:
                return 0;
        }
    }

    /** getWidth */
    public int e() {
        return getWidth();
    }

    /** getHeight */
    public int f() {
        return getHeight();
    }

    /** repaint */
    public void a() {
        synchronized (frameTask) {
            if (framePending) {
                return;
            }
            framePending = true;
        }
        handler.post(frameTask);
    }

    /** serviceRepaints: on the main thread a pending repaint is painted now */
    public void b() {
        if (Looper.myLooper() == Looper.getMainLooper() && framePending) {
            handler.removeCallbacks(frameTask);
            paintFrame();
        }
    }

    /** The game's invalidate() and postInvalidate() ask for a repaint. */
    @Override
    public void invalidate() {
        super.invalidate();
        // View's constructor invalidates before the fields are set
        if (handler != null) {
            a();
        }
    }

    private void paintFrame() {
        synchronized (frameTask) {
            framePending = false;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            graphics = new fq(new Canvas(frame), w, h);
        }
        graphics.reset();
        a(graphics);
        super.invalidate();
    }

    /** paint, once per frame */
    protected abstract void a(fq g);

    /** keyPressed */
    protected void a(int keyCode) {
    }

    /** keyReleased */
    protected void b(int keyCode) {
    }

    /** pointerDragged */
    protected void a(int x, int y) {
    }

    /** pointerPressed */
    protected void b(int x, int y) {
    }

    /** pointerReleased */
    protected void c(int x, int y) {
    }

    /** showNotify */
    protected void c() {
    }

    /** hideNotify */
    protected void d() {
    }

    /** sizeChanged */
    protected void d(int w, int h) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        d(w, h);
        a();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                b(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                a(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                c(x, y);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = keyCode(keyCode, event);
        if (code == 0) {
            return super.onKeyDown(keyCode, event);
        }
        // MIDP reports a held key once: repeats are not new presses
        if (event.getRepeatCount() == 0) {
            a(code);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = keyCode(keyCode, event);
        if (code == 0) {
            return super.onKeyUp(keyCode, event);
        }
        b(code);
        return true;
    }

    /** The game's code for an Android key: Back, Menu, digits, direction keys, else its character (0 for none). */
    static int keyCode(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return KEY_BACK;
            case KeyEvent.KEYCODE_MENU:
                return KEY_MENU;
            case KeyEvent.KEYCODE_DPAD_UP:
                return KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KEY_RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return KEY_FIRE;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        return event.getUnicodeChar();
    }
}
