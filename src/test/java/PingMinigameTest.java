/*
 * Plays the Ping minigame at level 10 through the canvas, writing the ball's position and angle
 * straight into the screen's fields. serve() waits out the pause and taps to start a rally.
 * ballTo() puts the ball at a point in field units and heads it towards the nearer end, and one
 * frame later the game scores it or plays on. The phase field marks the match as the asserts show
 * it: 0 before the first serve, 1 during a rally, 2 after a player goal, 4 after a win and 5 after
 * a loss. Awards and the state reached after the closing tap show that a win leads to the menu and
 * a loss restarts Ping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Ping (state 5): first to three goals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PingMinigameTest {
    private Object ping;

    @Before
    public void openAtLevel10() throws Exception {
        MinigameTestSupport.startToMenu();
        MinigameTestSupport.open(GameController.STATE_PING, 10);
        ping = MinigameTestSupport.screen("ping");
        assertEquals(0, phase());
    }

    @Test
    public void threeGoalsToNoneWinTheMatchWithItsAwardsAndLeadOn() throws Exception {
        for (int goal = 1; goal <= 3; goal++) {
            serve();
            // y = -50 lies above the top edge, and since y < 50 the angle is 270, which keeps the
            // ball heading out past the rival's end.
            ballTo(50, -50);
            MinigameTestSupport.frames(1);
            assertEquals(goal, MinigameTestSupport.get(ping, "playerGoals"));
            // Goals one and two pause the match for another serve, and the third ends it in phase
            // 4.
            assertEquals(goal < 3 ? 2 : 4, phase());
        }
        assertTrue(MinigameTestSupport.awarded(38));
        assertTrue(MinigameTestSupport.awarded(39));
        MinigameTestSupport.closeBoxes();
        // Lets the end screen run its frames before the tap that leads on.
        MinigameTestSupport.frames(25);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void aGoalNeedsTheBallFourBallSizesPastTheEdgeAndThreeRivalGoalsLoseTheMatch() throws Exception {
        serve();
        // Ten units past the bottom edge is not enough for a goal, so the rally stays in phase 1
        // with no rival goal.
        ballTo(50, 110);
        MinigameTestSupport.frames(1);
        assertEquals(1, phase());
        assertEquals(0, MinigameTestSupport.get(ping, "enemyGoals"));
        for (int goal = 1; goal <= 3; goal++) {
            // The first rival goal needs no new serve, because the rally started above is still
            // running.
            if (goal > 1) {
                serve();
            }
            ballTo(50, 150);
            MinigameTestSupport.frames(1);
            assertEquals(goal, MinigameTestSupport.get(ping, "enemyGoals"));
        }
        assertEquals(5, phase());
        assertFalse(MinigameTestSupport.awarded(38));
        MinigameTestSupport.frames(25);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        // After a loss the closing tap restarts the match in phase 0 with the goals cleared, still
        // in Ping.
        assertEquals(0, phase());
        assertEquals(0, MinigameTestSupport.get(ping, "enemyGoals"));
        assertEquals(GameController.STATE_PING, GameController.currentState);
    }

    @Test
    public void theLeftKeyMovesThePaddleLeft() throws Exception {
        serve();
        int x = (Integer) MinigameTestSupport.get(ping, "playerX");
        Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        MinigameTestSupport.frames(3);
        // The key is held down for three frames and then released. playerX is compared in fixed
        // point.
        Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue((Integer) MinigameTestSupport.get(ping, "playerX") < x);
    }

    @Test
    public void aTouchBehindThePaddlesCourseDoesNotSnapItThere() throws Exception {
        serve();
        // Gives the paddle a rightward speed of 2 in fixed point, so the touch at the left edge
        // lies behind its course.
        MinigameTestSupport.set(ping, "playerVelX", CommonUtils.intToFixed(2));
        // held at the field's top left corner: on the rival's side, and behind the paddle moving right
        int x = (Integer) MinigameTestSupport.get(ping, "marginX") + 2;
        int y = (Integer) MinigameTestSupport.get(ping, "marginY") + 2;
        long t = SystemClock.uptimeMillis();
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MinigameTestSupport.frames(1);
        int paddle = (Integer) MinigameTestSupport.get(ping, "playerX");
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // The paddle stays right of 25 field units, so it did not jump to the touch near x = 2.
        assertTrue(paddle > CommonUtils.intToFixed(25));
    }

    private int phase() throws Exception {
        return (Integer) MinigameTestSupport.get(ping, "phase");
    }

    // Waits out the pause after a goal and taps to start the rally.
    private void serve() throws Exception {
        // Twenty-two frames pass the pause after a goal, or after opening, before the tap can
        // start the rally.
        MinigameTestSupport.frames(22);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        assertEquals(1, phase());
    }

    // Puts the ball at a field point (0..100 each way) and sends it on along its course.
    private void ballTo(int x, int y) throws Exception {
        MinigameTestSupport.set(ping, "ballX", CommonUtils.intToFixed(x));
        MinigameTestSupport.set(ping, "ballY", CommonUtils.intToFixed(y));
        // Points in the upper half head up at 270 and points in the lower half head down at 90,
        // each towards its nearer end.
        MinigameTestSupport.set(ping, "angle", y < 50 ? 270 : 90);
    }
}
