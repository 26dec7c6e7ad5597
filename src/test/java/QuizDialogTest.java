/*
 * Plays the quiz through taps and checks the score and the state that follows. answer() looks in
 * the screen's good array for a slot whose correctness matches the wanted answer and works out
 * where that slot sits in the two-by-two answer layout. It taps the slot twice, waits for the
 * reply, and taps the right icon to go on. Seven answers make a round: panelText holds the score,
 * and the state afterwards shows whether the round passed to the menu or replays. The last test
 * builds a QuizDialog on its own and puts it into GameController's quiz field by reflection, so
 * the frame loop drives it.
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

/** The quiz (state 21, QuizDialog with answers) and a character dialog (QuizDialog without). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class QuizDialogTest {

    @Before
    public void start() {
        MinigameTestSupport.startToMenu();
    }

    @Test
    public void threeRightOfSevenLeadOnWithTheStreakScored() throws Exception {
        MinigameTestSupport.open(GameController.STATE_QUIZ, 1);
        // Three right answers out of seven are enough to leave for the menu, and earn neither
        // award 31 nor award 32.
        boolean[] right = {true, true, false, true, false, false, false};
        for (boolean r : right) {
            answer(r);
        }
        // 100, 110, then the streak is broken: 100
        assertEquals("310", GameController.panelText);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
        assertFalse(MinigameTestSupport.awarded(31));
        assertFalse(MinigameTestSupport.awarded(32));
    }

    @Test
    public void twoRightOrTimeOutsReplayTheQuiz() throws Exception {
        MinigameTestSupport.open(GameController.STATE_QUIZ, 1);
        answer(true);
        answer(true);
        for (int i = 0; i < 5; i++) {
            // the answer time runs out: counted as wrong
            GameController.countdown.reset(0);
            MinigameTestSupport.frames(10);
            assertTrue((Boolean) MinigameTestSupport.get(quiz(), "replyShown"));
            MinigameTestSupport.tapRightIcon();
        }
        // The two streak answers give 100 + 110, and the five timeouts add nothing.
        assertEquals("210", GameController.panelText);
        // A box text means a message box is open; once it is closed, the quiz starts again with
        // the score back at 0.
        assertNotNull(MinigameTestSupport.get(GameController.class, "boxText"));
        MinigameTestSupport.closeBoxes();
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_QUIZ, GameController.currentState);
        assertEquals("0", GameController.panelText);
    }

    @Test
    public void allWrongGivesAward32() throws Exception {
        MinigameTestSupport.open(GameController.STATE_QUIZ, 1);
        // Seven wrong answers in a row earn award 32.
        for (int i = 0; i < 7; i++) {
            answer(false);
        }
        assertTrue(MinigameTestSupport.awarded(32));
    }

    @Test
    public void aDialogShowsItsFacesGoesOnByTapAndIsSkipped() throws Exception {
        MinigameTestSupport.open(GameController.STATE_QUIZ, 1);
        QuizDialog dialog = new QuizDialog();
        dialog.start(new String[] {"{B12}First", "{RC21}Second", "Third", "Fourth"}, null);
        // GameController's static quiz field takes the dialog, so the frame loop updates and draws
        // it in place of the quiz.
        java.lang.reflect.Field screen = GameController.class.getDeclaredField("quiz");
        screen.setAccessible(true);
        screen.set(null, dialog);
        MinigameTestSupport.frames(2);
        // The asserts tie the first line's tag to emoFrame 1 with reverse set, and the second
        // line's tag to emoFrame 2 with reverse cleared.
        assertEquals(1, MinigameTestSupport.get(dialog, "emoFrame"));
        assertTrue((Boolean) MinigameTestSupport.get(dialog, "reverse"));
        MinigameTestSupport.tapRightIcon();
        assertEquals(2, MinigameTestSupport.get(dialog, "emoFrame"));
        assertFalse((Boolean) MinigameTestSupport.get(dialog, "reverse"));
        assertFalse(dialog.isFinished());
        // The left icon finishes the dialog even with two lines still unshown.
        MinigameTestSupport.tapLeftIcon();
        assertTrue(dialog.isFinished());
    }

    private static Object quiz() throws Exception {
        return MinigameTestSupport.screen("quiz");
    }

    // Taps a right or a wrong answer twice (focus, then commit), waits for the reply and goes on.
    private static void answer(boolean right) throws Exception {
        Object quiz = quiz();
        MinigameTestSupport.frames(4);
        boolean[] good = (boolean[]) MinigameTestSupport.get(quiz, "good");
        int s = 0;
        // Takes the first answer slot whose correctness matches the wanted one; the quiz is
        // expected to offer both kinds.
        while (good[s] != right) {
            s++;
        }
        AwardItem[] items = (AwardItem[]) MinigameTestSupport.get(quiz, "answerItems");
        SpriteSheet buttons = (SpriteSheet) MinigameTestSupport.get(quiz, "quizSpr");
        // The lower row's offset from the bottom is the tallest of the two bottom items, the text
        // width and button frame 9.
        int lower = Math.max(Math.max(items[2].height, items[3].height),
                Math.max(GameController.textWidth, buttons.getHeight(9)));
        // The low bit of s picks the column. On a screen 800 wide, s = 1 lands at 400 + 200 = 600
        // and s = 2 at 200.
        int x = (s & 1) * (GameController.screenWidth >> 1) + (GameController.screenWidth >> 2);
        // Slots 0 and 1 sit above the lower row, and slots 2 and 3 are tapped 4 pixels above the
        // bottom.
        int y = s < 2 ? GameController.screenHeight - lower - 4 : GameController.screenHeight - 4;
        MinigameTestSupport.tap(x, y);
        // The first tap focuses the answer and the second commits it.
        MinigameTestSupport.tap(x, y);
        // Thirty-four frames let the reply appear before the right icon moves on.
        MinigameTestSupport.frames(34);
        assertTrue((Boolean) MinigameTestSupport.get(quiz, "replyShown"));
        MinigameTestSupport.tapRightIcon();
    }
}
