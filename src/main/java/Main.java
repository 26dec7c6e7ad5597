/*
 * Builds the game's single input surface, installs it as the host Activity's content view, loads
 * the saved profile, creates the sound manager and then starts the game controller, all from its
 * constructor. Its static fields are the shared handles that other code reads: the surface, the
 * pause flag, the ad and GetJar objects and the sound manager. The static helpers map "/name"
 * resource paths onto Android assets, prefer a copy in the app's external storage when one exists,
 * and hand banner show or hide tasks to the UI thread.
 */
import android.widget.LinearLayout;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarPage;
import com.herocraft.sdk.android.AppCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's entry, created by the SDK host (AppCtrl) by name once its Activity exists: it sets up
 * the screen, the saved profile and the sounds and starts the game loop.
 */
public class Main {
    // the game's screen; the same surface under both names
    static InputHandler canvas;
    static InputHandler view;
    static boolean paused;
    // set while the host reports Android's Back/Menu keys as key codes
    static Object rawKeySource;
    static boolean showAds = true;
    // the banner layer over the game (the banner view)
    static LinearLayout adLayout;
    static String getJarKey;
    static GetJarContext getJarContext;
    static GetJarPage getJarPage;
    static Object offerConfig;
    static SoundManager sound;

    /**
     * GameController.start comes last, after the surface, profile and sound manager are in place.
     */
    public Main() {
        canvas = new InputHandler();
        view = canvas;
        rawKeySource = canvas;
        paused = false;
        // setContentView changes the Activity's views, so this constructor has to run on the
        // Android UI thread.
        AppCtrl.context.setContentView(canvas);
        canvas.requestFocus();
        // o() makes the loaded store ProfileStore.instance
        new ProfileStore().e();
        SoundManager.soundEnabled = true;
        sound = new SoundManager(GameController.soundFiles(), 0, false);
        if (showAds) {
            // The banner is built through runOnUiThread, on the UI thread rather than inline on
            // the caller's thread.
            AppCtrl.context.runOnUiThread(new AdBannerSetup());
        }
        GameController.start();
    }

    /** A bundled resource ("/name" is the asset "name"), or null when there is none. */
    static InputStream openResource(String name) {
        try {
            // The leading slash is dropped because asset paths are relative, e.g. "/story.txt"
            // opens the asset "story.txt"; any IOException, such as a missing asset, yields null.
            return AppCtrl.context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
        } catch (IOException ex) {
            return null;
        }
    }

    /** A resource copied to the app's external data, else the bundled one; null when neither exists. */
    static InputStream openExternalResource(String name) {
        // getExternalFilesDir returns null when external storage is unavailable, and then only the
        // bundled asset is tried.
        File dir = AppCtrl.context.getExternalFilesDir(null);
        if (dir != null) {
            File file = new File(dir, name.startsWith("/") ? name.substring(1) : name);
            if (file.isFile()) {
                try {
                    return new FileInputStream(file);
                } catch (IOException ex) {
                    // A file that exists but cannot be opened is logged, and the bundled asset is
                    // used instead.
                    GameController.logError(ex);
                }
            }
        }
        return openResource(name);
    }

    /** The banner shows over the menus while showAds; elsewhere it is hidden. Again is a show after a pause. */
    static void showBanner(boolean shown, boolean again) {
        // Nothing happens before adLayout is set, so calls made before then are dropped, not
        // queued.
        if (adLayout != null) {
            GameController.traceEvent("banner " + (shown && showAds ? "shown" : "hidden"));
            // Hide is chosen whenever ads are off, whatever shown says; otherwise again picks the
            // retry task over the plain show.
            AppCtrl.context.runOnUiThread(!shown || !showAds ? new HideBannerTask()
                    : again ? new ShowBannerRetryTask() : new ShowBannerTask());
        }
    }

    /** A page view for the analytics: logged. */
    static void trackPage(String page) {
        GameController.traceEvent("page " + page);
    }
}
