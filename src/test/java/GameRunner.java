/*
 * Plays a scripted session of the game under Robolectric. It restores the kept app files, grants
 * the manifest's permissions, starts the ad and rewards stubs, builds the launcher Activity, then
 * reads the script line by line. Every action is followed by step, which advances the main looper
 * one frame at a time, runs the rewards queue when a service start is waiting and paints the
 * window into one reused bitmap. note then logs the game's state and a frame summary. The bitmap,
 * frame count and log are shared by these helpers, so step must run before any shot or note.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsavio.android.RewardsTestSupport;
import com.evsavio.android.http.AsyncHttpRequestService;
import com.evsavio.stub.RewardsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the game under Robolectric from its launcher Activity and plays a script.
 * Not a test (no *Test name); run it with
 * mvn -B -q test -Dtest=GameRunner -Dsurefire.failIfNoSpecifiedTests=false -Dscript=scripts/start.txt
 * Script lines: "wait N" (N frames), "tap X Y" (touch down, a frame, up), "key CODE" (Android key
 * code, down and up), "live N" (N frames at wall-clock pace), "pause"/"resume" (the Activity's), "shot NAME" (target/shots/NAME.png); "#" starts a comment. One log line per
 * step goes to standard output and target/shots/run.log. The app's files (the saved records) are
 * kept in target/runner-files from one run to the next; -Dfresh=true starts without them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class GameRunner {
    /**
     * One frame in ms, from -DframeMs; 40 gives 25 frames per simulated second and sets both the
     * looper advance and the live pace.
     */
    private static final long FRAME_MS = Long.getLong("frameMs", 40);

    /**
     * Receives taps and keys: the game's own view, or the content frame when the Activity added
     * none.
     */
    private View screen;
    private View root;
    /**
     * Reused across steps and reallocated only when the window size changes; shot compresses
     * whatever was drawn last.
     */
    private Bitmap frame;
    private int frames;
    private PrintWriter log;
    private Application app;
    private ServiceController<AsyncHttpRequestService> queue;

    @Test
    public void run() throws Exception {
        File shots = new File("target/shots");
        shots.mkdirs();
        log = new PrintWriter(new FileWriter(new File(shots, "run.log")), true);
        File kept = new File("target/runner-files");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        if (Boolean.getBoolean("fresh")) {
            // With -Dfresh=true the kept tree is deleted, so the copy below leaves the app with no
            // saved files.
            copy(null, kept);
        }
        // Restored before the Activity is built, so the game reads the saved records when it
        // starts.
        copy(kept, files);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName("com.herocraft.sdk.android.AppCtrl");
        // as a device does at install: the manifest's permissions are granted; the ad stand-in serves the banner
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        com.miterix.stub.AdServer ads = new com.miterix.stub.AdServer(30);
        // Set before the Activity is built, so the host is in place when the game starts.
        System.setProperty("miterix.host", ads.hostUrl());
        ActivityController<? extends Activity> host = Robolectric.buildActivity(launcher).setup();
        Activity activity = host.get();
        // the rewards stand-in, where the library reads its productionApiUrl setting; its request queue runs as Android runs it
        RewardsServer rewards = RewardsServer.start(0);
        RewardsTestSupport.useApiUrl(activity, rewards.getUrl());
        queue = RewardsTestSupport.queueService();
        root = activity.getWindow().getDecorView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        screen = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        // One frame first, so a layout and a painted frame exist before the start line is logged.
        step(1);
        note("start", "");
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("script", "scripts/start.txt")))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits on any run of whitespace; w[0] is the command and the rest are its
                // numbers or name.
                String[] w = line.split("\\s+");
                String shown = "";
                switch (w[0]) {
                    case "wait":
                        step(Integer.parseInt(w[1]));
                        break;
                    case "tap":
                        touch(MotionEvent.ACTION_DOWN, w);
                        step(2);
                        touch(MotionEvent.ACTION_UP, w);
                        step(1);
                        break;
                    case "key":
                        int code = Integer.parseInt(w[1]);
                        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                        step(2);
                        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                        step(1);
                        break;
                    case "live":
                        // N frames at the pace of the wall clock, which the game's timers follow
                        for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                            // The deadline is taken before the step, so each frame lasts at least
                            // FRAME_MS of wall time: if a step takes 15 ms of 40, the sleep is 25
                            // ms; after a slower step there is no sleep.
                            long due = System.currentTimeMillis() + FRAME_MS;
                            step(1);
                            Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                        }
                        break;
                    case "pause":
                        host.pause();
                        step(1);
                        break;
                    case "resume":
                        host.resume();
                        step(1);
                        break;
                    case "shot":
                        File file = new File(shots, w[1] + ".png");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // Saves the frame painted by the last step as a PNG.
                            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        shown = " -> " + file.getPath();
                        break;
                    default:
                        // An unknown command ends the run, so the rest of the script and the final
                        // copy back are skipped.
                        throw new IOException("unknown script line: " + line);
                }
                note(line, shown);
            }
        }
        log.close();
        ads.stop();
        rewards.stop();
        // Written back last, after the servers stop, so the next run starts from the records this
        // run left.
        copy(files, kept);
    }

    /** Replaces the tree at to with a copy of the tree at from (none: to is only removed). */
    private static void copy(File from, File to) throws IOException {
        if (to.isDirectory()) {
            try (Stream<Path> walk = Files.walk(to.toPath())) {
                // Reverse order puts each entry before its parent directory, so every directory is
                // already empty when it is deleted.
                for (Path path : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(path);
                }
            }
        }
        if (from != null && from.isDirectory()) {
            try (Stream<Path> walk = Files.walk(from.toPath())) {
                // Walk order lists each directory before its contents; Files.copy of a directory
                // makes an empty one, so the files copied after it have a place to go.
                for (Path path : walk.toArray(Path[]::new)) {
                    // The entry's path relative to from is rebuilt under to: from/records/store0
                    // becomes to/records/store0.
                    Files.copy(path, to.toPath().resolve(from.toPath().relativize(path).toString()));
                }
            }
        }
    }

    /**
     * Advances the main looper one frame period at a time and paints the screen after each. Requests handed
     * to the rewards request queue are sent at once: the queue's alarm is fired.
     */
    private void step(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Advances the looper clock by one frame and runs every task that falls due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (shadowOf(app).peekNextStartedService() != null) {
                // Checked every frame, so a queued request goes out in the frame it was queued
                // instead of waiting for its alarm.
                RewardsTestSupport.runQueue(app, queue);
            }
            // A window that was never laid out would paint nothing, so the decor is measured and
            // laid out once at the display size.
            if (root.getWidth() == 0) {
                int w = root.getResources().getDisplayMetrics().widthPixels;
                int h = root.getResources().getDisplayMetrics().heightPixels;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                // At least 1x1, since a bitmap cannot have a zero side; this also keeps describe
                // from dividing by zero.
                frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
            frames++;
        }
    }

    private void touch(int action, String[] w) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0; the coordinates are in the
        // screen view's pixels.
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
        screen.dispatchTouchEvent(event);
        // Returned to the event pool once dispatched, since the view handles it within the call.
        event.recycle();
    }

    /**
     * Logs the step with the game's state number, its panel text, a summary of the painted frame and the
     * Activities the game started since the last step.
     */
    private void note(String step, String shown) {
        // Drains every Activity start queued since the last note, so each start is logged once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            shown += " | started " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName())
                    + " " + (started.getData() == null ? started.getExtras() : started.getDataString());
        }
        // Empty while the game has no ad layout.
        String banner = Main.adLayout == null ? "" : Main.adLayout.getVisibility() == View.VISIBLE
                ? " banner shown (" + Main.adLayout.getChildCount() + " ad)" : " banner hidden";
        String line = "frame " + frames + " state " + GameController.currentState + " panel '" + GameController.panelText
                + "'" + banner + " | " + step + " | " + describe() + shown;
        System.out.println(line);
        log.println(line);
    }

    /** Colour count and mean colour of the last frame, sampled on an 8-pixel grid. */
    private String describe() {
        Set<Integer> colours = new HashSet<>();
        long r = 0, g = 0, b = 0, n = 0;
        // Every eighth pixel in each direction: a 1024x600 frame gives 128 by 75, or 9600 samples.
        for (int y = 0; y < frame.getHeight(); y += 8) {
            for (int x = 0; x < frame.getWidth(); x += 8) {
                int c = frame.getPixel(x, y);
                colours.add(c);
                // Colours are ARGB: red is in bits 16 to 23, green in 8 to 15 and blue in 0 to 7.
                // Alpha is left out of the mean but still part of each colour in the set.
                r += c >> 16 & 255;
                g += c >> 8 & 255;
                b += c & 255;
                n++;
            }
        }
        return String.format("%dx%d, %d colours, mean #%02x%02x%02x", frame.getWidth(), frame.getHeight(),
                colours.size(), r / n, g / n, b / n);
    }
}
