/*
 * Turns key, soft-key and touch callbacks into static state that game code reads each frame. Key
 * presses set held flags and a one-shot pendingAction code, and key releases clear them. Touch
 * press, drag and release fill the stylus position, drag totals and pending flags. The per-frame
 * paint method latches the pending touch flags into stylusPressed and stylusReleased for that
 * frame, draws through GameController, then clears the latches and updates the hold counter, so a
 * touch arriving between frames is seen once.
 */
import com.herocraft.sdk.android.dx;
import com.herocraft.sdk.android.ed;
import com.herocraft.sdk.android.fc;
import com.herocraft.sdk.android.fq;
import com.herocraft.sdk.android.hw;

public class InputHandler extends ed implements fc {
    /**
     * Set by the touch callbacks between frames and copied into stylusPressed and stylusReleased
     * at the next frame, so an event is neither lost nor seen twice.
     */
    private static boolean stylusPressPending;
    private static boolean stylusReleasePending;
    /**
     * Position in cheatSequence reached by the keys pressed so far.
     */
    private static int cheatIndex;
    /**
     * Raised by 10 for each special menu key and lowered by 1 each frame; the debug toggle fires
     * when it reaches 40.
     */
    private static int menuClickCount;
    /**
     * Frames the stylus has been held, reset to 0 on any frame it is up.
     */
    private static int holdFrames;

    // key codes of the debug overlay cheat: '7', '1', '3'
    private static int[] cheatSequence = new int[]{55, 49, 51};

    public static boolean leftHeld;
    public static boolean upHeld;
    public static boolean debugOverlay;
    public static int lastY;
    public static int lastX;
    public static boolean rightHeld;
    /**
     * Each soft key accepts two codes: -6 or -11 on the left, -7 or -12 on the right.
     */
    public static int leftSoftAltKey = -11;
    public static int rightSoftKey = -7;
    public static int leftSoftKey = -6;
    /**
     * Soft-key events are matched by identity against these two instances, not by label.
     */
    private static dx rightSoftEvent = new dx(" ", 1, 2);
    private static dx leftSoftEvent = new dx(" ", 4, 1);
    public static boolean fireHeld;
    public static boolean anyKeyHeld;
    public static boolean inFrame;
    /**
     * One-shot action code: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the soft keys, 128
     * to 137 the digits; any key release resets it to 0.
     */
    public static int pendingAction;

    public static int stylusY;

    /**
     * Drag totals since the last press: signed movement per axis and the summed absolute path
     * length; ScrollMenu zeroes dragDeltaY after using it.
     */
    public static int dragDeltaY;
    public static int dragDeltaX;
    public static int dragDistance;
    public static boolean stylusHeld;
    public static int stylusX;
    public static boolean stylusReleased;
    public static boolean stylusPressed;
    public static boolean longPress = false;

    public static boolean downHeld;

    public static int rightSoftAltKey = -12;

    public InputHandler() {
        a(true);
    }

    /**
     * Key press, skipped when ag.a(0, code) is true. It advances the cheat matcher, sets held
     * flags from the action c(code) returns, then picks pendingAction, with the soft keys taking
     * priority over the action mapping.
     */
    protected final void a(int code) {
        if (com.herocraft.sdk.android.ag.a(0, code)) {
            return;
        }
        int action = c(code);
        GameController.traceUi("keyPressed " + code + " " + action);
        // A mismatched key resets the match without being retried as the first key, so 7,1,3
        // toggles but 7,7,1,3 does not; the toggle also needs chtEnabled.
        if (cheatSequence[cheatIndex] == code) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                if (GameController.chtEnabled) {
                    debugOverlay = !debugOverlay;
                }
            }
        } else {
            cheatIndex = 0;
        }
        switch (action) {
            case 1:
                upHeld = true;
                break;
            case 2:
                leftHeld = true;
                break;
            case 5:
                rightHeld = true;
                break;
            case 6:
                downHeld = true;
                break;
            case 8:
                fireHeld = true;
                break;
        }
        // Recomputed from all five flags, so it stays true while any direction or fire key is
        // still down.
        anyKeyHeld = upHeld || downHeld || leftHeld || rightHeld || fireHeld;
        if ((code == leftSoftKey) || (code == leftSoftAltKey)) {
            pendingAction = 32;
        } else {
            if ((code == rightSoftKey) || (code == rightSoftAltKey)) {
                pendingAction = 64;
            } else {
                if (Main.rawKeySource != null) {
                    // With Main.rawKeySource set, these two codes act and return before the action
                    // mapping below.
                    if (code == 1048560) {
                        pendingAction = 64;
                        return;
                    }
                    if (code == 1048561) {
                        // Four such presses in one frame reach 40; each painted frame between
                        // presses takes one off, so slower tapping needs more presses.
                        menuClickCount += 10;
                        if (menuClickCount >= 40) {
                            menuClickCount = 0;
                            if (GameController.chtEnabled) {
                                debugOverlay = !debugOverlay;
                            }
                        }
                        GameController.traceUi("menuClicks " + menuClickCount);
                        return;
                    }
                }
                switch (action) {
                    case 1:
                        pendingAction = 1;
                        break;
                    case 2:
                        pendingAction = 4;
                        break;
                    case 5:
                        pendingAction = 8;
                        break;
                    case 6:
                        pendingAction = 2;
                        break;
                    case 8:
                        pendingAction = 16;
                        break;
                    default:
                        // Digit characters map to 128 plus their value, e.g. '4' gives 132; other
                        // keys leave pendingAction unchanged.
                        switch (code) {
                            case '0':
                                pendingAction = 128;
                                break;
                            case '1':
                                pendingAction = 129;
                                break;
                            case '2':
                                pendingAction = 130;
                                break;
                            case '3':
                                pendingAction = 131;
                                break;
                            case '4':
                                pendingAction = 132;
                                break;
                            case '5':
                                pendingAction = 133;
                                break;
                            case '6':
                                pendingAction = 134;
                                break;
                            case '7':
                                pendingAction = 135;
                                break;
                            case '8':
                                pendingAction = 136;
                                break;
                            case '9':
                                pendingAction = 137;
                                break;
                        }
                }
            }
        }
    }

    /**
     * Touch drag adds the movement since the last point: from (10,10) to (13,6), dragDeltaX gains
     * 3, dragDeltaY gains -4 and dragDistance gains 7.
     */
    protected void a(int x, int y) {
        if (com.herocraft.sdk.android.ag.a(2, x, y) || com.herocraft.sdk.android.ag.a(2, x, y)) {
            return;
        }
        dragDeltaX += x - lastX;
        dragDeltaY += y - lastY;
        dragDistance += Math.abs(x - lastX) + Math.abs(y - lastY);
        lastX = x;
        lastY = y;
    }

    /**
     * Soft-key events take the same path as pressing the matching soft key code.
     */
    public void a(dx softKeyLabel, hw m) {
        if (softKeyLabel == leftSoftEvent) {
            a(leftSoftKey);
        } else {
            if (softKeyLabel == rightSoftEvent) {
                a(rightSoftKey);
            }
        }
    }

    /**
     * Per-frame draw: the pending touch flags become stylusPressed and stylusReleased for
     * everything drawFrameAll runs, and are cleared again after drawing.
     */
    public void a(fq jGraphics) {
        inFrame = true;
        stylusPressed = stylusPressPending;
        if (stylusPressed) {
            stylusPressPending = false;
        }
        stylusReleased = stylusReleasePending;
        if (stylusReleased) {
            stylusReleasePending = false;
        }
        if (stylusPressed)
            GameController.traceUi(GameController.idleFrames + " stylusPressed");
        if (stylusReleased)
            GameController.traceUi(GameController.idleFrames + " stylusReleased");
        // Drawing errors are printed and logged rather than thrown, so the end-of-frame
        // bookkeeping below still runs.
        try {
            GameController.drawFrameAll(jGraphics);
            GameController.drawTransition(jGraphics);

            // Corner marks are drawn only while both debugOverlay and chtEnabled are set.
            if (debugOverlay && GameController.chtEnabled) {
                jGraphics.a(16711680);
                int controllerW = e();
                int controllerH = f();
                jGraphics.c(0, 0, 10, 10);
                jGraphics.c(controllerW - 10, 0, 10, 10);
                jGraphics.c(0, controllerH - 10, 10, 10);
                jGraphics.c(controllerW - 10, controllerH - 10, 10, 10);
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                GameController.logError(ex);
            } catch (Exception inner) {
                inner.printStackTrace();
                GameController.logError(inner);
            }
        }
        stylusReleased = false;
        stylusPressed = false;
        if (menuClickCount > 0) {
            menuClickCount--;
        }
        if (stylusHeld) {
            holdFrames++;
        } else {
            holdFrames = 0;
        }
        if (GameController.chtEnabled) {
            // A long press needs more than 100 held frames with dragDistance under 100, and is
            // only updated while chtEnabled.
            longPress = (holdFrames > 100) && (dragDistance < 100);
        }
        inFrame = false;
    }

    /**
     * Key release, skipped when ag.a(1, code) is true; it clears pendingAction whatever the key,
     * then the held flag for its action.
     */
    protected final void b(int code) {
        if (com.herocraft.sdk.android.ag.a(1, code)) {
            return;
        }
        pendingAction = 0;
        int action = c(code);
        GameController.traceUi("keyReleased " + code + " " + action);
        switch (action) {
            case 1:
                upHeld = false;
                break;
            case 2:
                leftHeld = false;
                break;
            case 5:
                rightHeld = false;
                break;
            case 6:
                downHeld = false;
                break;
            case 8:
                fireHeld = false;
                break;
        }
        anyKeyHeld = upHeld || downHeld || leftHeld || rightHeld || fireHeld;
    }

    /**
     * Touch press starts a new drag at the press point, zeroing the totals so a(x, y) measures
     * from here.
     */
    protected final void b(int x, int y) {
        if (com.herocraft.sdk.android.ag.a(0, x, y) || com.herocraft.sdk.android.ag.a(0, x, y)) {
            return;
        }
        stylusX = x;
        lastX = x;
        stylusY = y;
        lastY = y;
        dragDistance = dragDeltaY = dragDeltaX = 0;
        stylusHeld = true;
        stylusPressPending = true;
    }

    /**
     * The Main.paused check means GameController.onResume and onPause each run once per
     * transition, even if a hook repeats.
     */
    protected void c() {
        if (Main.paused) {
            Main.paused = false;
            GameController.onResume();
        }
    }

    protected final void c(int x, int y) {
        if (com.herocraft.sdk.android.ag.a(1, x, y)) {
            return;
        }
        stylusHeld = false;
        stylusReleasePending = true;
    }

    protected void d() {
        if (!Main.paused) {
            Main.paused = true;
            GameController.onPause();
        }
    }

    /**
     * Ignores the given width and height and lets GameController recompute the window size.
     */
    public void d(int width, int height) {
        GameController.initWindowSize();
    }

    public void resetInput() {
        a();
        b();
    }
}
