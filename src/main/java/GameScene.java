/*
 * Reads the story's step list from a bundled text resource once and caches it statically, then
 * finds a profile's position in it by scanning the per-step done flags. resume builds a scene only
 * for a story that is under way. The two other static helpers do not use the story: one paints a
 * coloured halo around the shape in a pixel buffer, the other uses up a one-time hint flag in the
 * shared profile.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The story/level scene. ProfileStore.state holds the one in progress; its two static helpers are
 * shared by the sprites and minigames. The story is a list of steps read from /story.txt, one a
 * line: "comic <page>", "dialog <text key>", "game <state> <level>", "parts" or "awards". The
 * player's place is kept in the profile: levelStates[n] is 1 once step n is done.
 */
class GameScene {
    /**
     * Cached for the life of the process: null until the first loadSteps call and never reloaded
     * after that.
     */
    static String[] steps;

    // the step being played
    int step;

    GameScene(int step) {
        this.step = step;
    }

    /** The story's steps, read once; each as its words. */
    static String[] loadSteps() {
        if (steps == null) {
            Vector lines = new Vector();
            InputStream in = Main.openResource("/story.txt");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Blank lines and lines starting with # are skipped, so step indices count
                    // only real steps; surrounding whitespace is trimmed off.
                    if (line.trim().length() > 0 && !line.startsWith("#")) {
                        lines.addElement(line.trim());
                    }
                }
                reader.close();
            } catch (IOException ex) {
                // On a read error the lines read so far are still cached, so the story ends early
                // instead of being empty.
                GameController.logError(ex);
            }
            steps = new String[lines.size()];
            lines.copyInto(steps);
        }
        return steps;
    }

    /** The first step the profile has not done (the step count once the story is over). */
    static int place(ProfileStore p) {
        int n = 0;
        // Stops at the first step not done, at the story's end, or where levelStates is null or
        // shorter; e.g. flags {1,1,0} over five steps give 2, and a null array gives 0.
        while (n < loadSteps().length && p.levelStates != null && n < p.levelStates.length && p.levelStates[n] != 0) {
            n++;
        }
        return n;
    }

    /** The scene of the profile's story in progress, or null when it is not begun or is over. */
    static GameScene resume(ProfileStore p) {
        int n = place(p);
        // Place 0 means nothing is done and place == length means the story is over, and both give
        // null; e.g. with 5 steps, place 3 resumes at step 3.
        return n > 0 && n < loadSteps().length ? new GameScene(n) : null;
    }

    /**
     * Puts a soft glow of colour rgb around the opaque pixels of a w x h buffer, in place: the
     * shape is tinted, blurred, thickened and blurred again, and the original is drawn back over it.
     */
    static void drawTinted(int[] pixels, int w, int h, int rgb) {
        // Keeps the untinted image so it can be drawn back over the glow at the end.
        int[] original = new int[pixels.length];
        System.arraycopy(pixels, 0, original, 0, pixels.length);
        new ColorTint(rgb, 256, 0).tintPixels(pixels);
        SpriteSheet.blurPixels(pixels, w, h, 4);
        SpriteSheet.fadeAlpha(pixels, 1);
        SpriteSheet.blurPixels(pixels, w, h, 4);
        SpriteSheet.blendPixels(pixels, original);
    }

    /** True the first time a hint is asked for; the hint is then marked as seen in the profile. */
    static boolean markHintSeen(int id) {
        boolean[] flags = ProfileStore.instance.hintFlags;
        // An id beyond the flag array, or a profile with no flags, never counts as new, so such a
        // hint is never reported as a first time.
        if (flags == null || id >= flags.length || flags[id]) {
            return false;
        }
        flags[id] = true;
        return true;
    }
}
