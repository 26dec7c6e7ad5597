/*
 * Shared helpers for the Robolectric game tests: starting the app to its main menu, opening a
 * minigame state, tapping points and the two bottom icons, closing message boxes, and reading or
 * writing private fields by reflection. Time moves only through frames, which idles the main
 * looper one GameController.FRAME_MILLIS step at a time. Every tap and key is therefore followed
 * by frames so the game loop can handle it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.herocraft.sdk.android.AppCtrl;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;

/** Starts the game to its main menu with a new profile and plays it by frames, taps and keys. */
final class MinigameTestSupport {
    private MinigameTestSupport() {
    }

    /** Launches the app, continues from the loading screen and confirms a one-letter name. */
    static void startToMenu() {
        Robolectric.buildActivity(AppCtrl.class).setup();
        // a key continues from the loading screen once it is loaded; the name is confirmed as the
        // keyboard's confirm icon does
        for (int i = 0; i < 100 && GameController.currentState != GameController.STATE_MAIN_MENU; i++) {
            if (GameController.currentState == GameController.STATE_LOADING) {
                GameController.pendingAction = 16;
            }
            if (GameController.currentState == GameController.STATE_NAME_ENTRY) {
                NameEntryMenu.playerName = "T";
                GameController.pendingAction = 32;
            }
            frames(1);
        }
        if (GameController.currentState != GameController.STATE_MAIN_MENU) {
            throw new AssertionError("not at the main menu: state " + GameController.currentState);
        }
    }

    /** Opens a game from the main menu at a level 1..10, as the minigame menu does. */
    static void open(int state, int level) {
        // slotIndex is zero-based: level 1 becomes slot 0, and level 10 becomes slot 9.
        MiniGameMenu.slotIndex = level - 1;
        GameController.setState(state);
        frames(3);
    }

    static void tap(int x, int y) {
        // Sends down, one frame, then up 40 ms later with the same down time, so the game sees one
        // held gesture. Three frames follow for it to act.
        long t = SystemClock.uptimeMillis();
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(1);
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        frames(3);
    }

    /** A tap on the bottom-right icon (back / next). */
    static void tapRightIcon() {
        // margin is screenWidth >> 7 (8 on a 1024-pixel screen). The tap sits 4 pixels in from the
        // right margin, at the middle height of common sprite 3.
        int margin = GameController.screenWidth >> 7;
        SpriteSheet s = GameController.commonSprites;
        tap(GameController.screenWidth - margin - 4, GameController.screenHeight - margin - (s.getHeight(3) >> 1));
    }

    /** A tap on the bottom-left icon (confirm / skip). */
    static void tapLeftIcon() {
        int margin = GameController.screenWidth >> 7;
        SpriteSheet s = GameController.commonSprites;
        tap(margin + 4, GameController.screenHeight - margin - (s.getHeight(2) >> 1));
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameController.FRAME_MILLIS));
        }
    }

    /** Confirms the message boxes (award notices, hints) until none is left. */
    static void closeBoxes() throws Exception {
        // Taps the left icon up to 8 times while a box is shown or messages wait. Only a box still
        // open afterwards fails.
        for (int i = 0; i < 8 && (get(GameController.class, "boxText") != null
                || !((java.util.Vector) get(GameController.class, "messages")).isEmpty()); i++) {
            tapLeftIcon();
        }
        if (get(GameController.class, "boxText") != null) {
            throw new AssertionError("a message box stays open");
        }
    }

    static boolean awarded(int id) {
        return ProfileStore.instance.unlockedFlags[id];
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner reads a static field with a null receiver. Any other owner reads a field
        // declared on its own runtime class, so inherited fields are not found there.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Looks the field up on the owner's runtime class, so set works on instance fields only,
        // not on statics given through a Class.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The screen object GameController keeps for a state (its private field of that name). */
    static Object screen(String name) throws Exception {
        return get(GameController.class, name);
    }
}
