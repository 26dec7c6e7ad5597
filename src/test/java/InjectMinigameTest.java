/*
 * Tests the inject minigame at level 1 through Robolectric. Each test starts from the main menu,
 * opens STATE_INJECT and keeps the screen object, whose private fields are read by name through
 * MinigameTestSupport. GameController.panelText holds the score, so the tests set it to control
 * how long the lane phase lasts, and they reset GameController.countdown to control time over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Inject (state 7): grab the lanes' own items until the score is used up, then three aimed stabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class InjectMinigameTest {
    private Object inject;

    @Before
    public void openAtLevel1() throws Exception {
        MinigameTestSupport.startToMenu();
        MinigameTestSupport.open(GameController.STATE_INJECT, 1);
        inject = MinigameTestSupport.screen("inject");
        assertEquals("1000", GameController.panelText);
    }

    @Test
    public void lanesThenThreeStabsLeadOn() throws Exception {
        // A small score, so the lanes are used up in a few grabs.
        GameController.panelText = "150";
        grabUntilDone();
        assertEquals("0", GameController.panelText);
        MinigameTestSupport.frames(16);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        assertTrue((Boolean) MinigameTestSupport.get(inject, "started"));
        // the first time, the hints come as message boxes
        MinigameTestSupport.closeBoxes();
        for (int stab = 1; stab <= 3; stab++) {
            MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
            MinigameTestSupport.frames(15);
            assertEquals("", MinigameTestSupport.get(inject, "message"));
            MinigameTestSupport.closeBoxes();
            MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        }
        // Either of the two awards passes.
        assertTrue(MinigameTestSupport.awarded(33) || MinigameTestSupport.awarded(34));
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void aStabScoresAThousandLessFivePerDesignPixelFromTheNeedle() throws Exception {
        GameController.panelText = "0";
        MinigameTestSupport.frames(20);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.closeBoxes();
        MinigameTestSupport.frames(7);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.frames(15);
        // after the stab the target stays where it was hit
        int phase = (Integer) MinigameTestSupport.get(inject, "wanderTime") >> 7;
        int viewWidth = (Integer) MinigameTestSupport.get(inject, "viewWidth");
        int rangeX = viewWidth * 64 / 800;
        int rangeY = viewWidth * 80 / 800;
        int dx = ((CommonUtils.sine(phase * 13 / 8 + 70) >> 8) * rangeX >> 8)
                + ((CommonUtils.sine(phase * 25 / 8 + 30) >> 8) * rangeX >> 8);
        int dy = ((CommonUtils.sine(phase * 21 / 8 + 10) >> 8) * rangeY >> 8)
                + ((CommonUtils.sine(phase * 16 / 8 + 20) >> 8) * rangeY >> 8);
        // Scaled back to an 800-wide design: at viewWidth 800, dx 30 and dy 40 give a distance of
        // 50 and a score of 750; at 1600 the offsets double to 60 and 80, and the 100 px becomes
        // 50 again.
        int designDistance = 800 * CommonUtils.sqrt(dx * dx + dy * dy) / viewWidth;
        assertEquals(1000 - designDistance * 5, Integer.parseInt(GameController.panelText));
    }

    @Test
    public void timeOverInTheLanesStartsThemAgain() throws Exception {
        // A countdown reset to -1 runs out within the twenty frames.
        GameController.countdown.reset(-1);
        MinigameTestSupport.frames(20);
        assertTrue((Boolean) MinigameTestSupport.get(inject, "timedOut"));
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        assertFalse((Boolean) MinigameTestSupport.get(inject, "timedOut"));
        // The tap after time over resets the score to the level's 1000 and returns to the lanes,
        // not yet started.
        assertEquals("1000", GameController.panelText);
        assertFalse((Boolean) MinigameTestSupport.get(inject, "started"));
    }

    // Taps the three lanes in the grab zone in turn until the lane phase ends.
    private void grabUntilDone() throws Exception {
        int boardX = (Integer) MinigameTestSupport.get(inject, "boardX");
        int cell = (Integer) MinigameTestSupport.get(inject, "cellSize");
        int y = GameController.screenHeight - 4;
        // Stops once a message appears, or after 300 taps, so a stuck phase still fails at the
        // assertion below.
        for (int i = 0; i < 300 && MinigameTestSupport.get(inject, "message") == null; i++) {
            // Reset before every tap, so the lane phase does not time out during the grabs.
            GameController.countdown.reset(-60000);
            // Cycles through lanes 0, 1 and 2 and taps each lane's centre 4 px above the bottom
            // edge: with boardX 250 and cell 100 the x values are 300, 400 and 500.
            MinigameTestSupport.tap(boardX + cell * (i % 3) + (cell >> 1), y);
        }
        assertNotNull(MinigameTestSupport.get(inject, "message"));
        assertTrue((Boolean) MinigameTestSupport.get(inject, "cleared"));
    }
}
