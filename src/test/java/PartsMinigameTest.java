/*
 * Drives the Parts minigame through taps on the canvas and reads the screen's fields back by
 * reflection to check each result. Each test opens the minigame from the menu. place() turns a
 * body index and a part index into screen coordinates using the screen's own sprite sheets and
 * layout fields. It taps that part, then taps the choice slot whose slotOrder entry holds the
 * wanted variant. The screen's placement, correctCount, showWrong and solved fields then show what
 * each tap did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Parts (PartsMinigame): each of the three bodies takes its own variant of all twelve parts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PartsMinigameTest {
    /**
     * Typed as Object because every access goes through reflection by field name.
     */
    private Object parts;

    @Before
    public void open() throws Exception {
        MinigameTestSupport.startToMenu();
        MinigameTestSupport.open(GameController.STATE_PARTS, 1);
        parts = MinigameTestSupport.screen("parts");
    }

    @Test
    public void everyPartInItsOwnBodySolvesAndLeadsOn() throws Exception {
        for (int body = 0; body < 3; body++) {
            for (int part = 0; part < 12; part++) {
                // Using the body index as the variant gives every part its own body's variant,
                // which is the right answer.
                place(body, part, body);
            }
        }
        assertTrue((Boolean) MinigameTestSupport.get(parts, "solved"));
        // A few frames let the solved board hand control back to the main menu.
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void aPartTakesTheTappedVariantAndWrongOnesAreCounted() throws Exception {
        place(1, 4, 1);
        // Body 1 takes variant 2 here, so only the earlier placement counts as correct. That
        // leaves correctCount at 1, sets showWrong, and leaves body 0's part 4 unplaced at -1.
        place(1, 5, 2);
        int[][] placement = (int[][]) MinigameTestSupport.get(parts, "placement");
        assertEquals(1, placement[4][1]);
        assertEquals(2, placement[5][1]);
        assertEquals(-1, placement[4][0]);
        assertEquals(1, MinigameTestSupport.get(parts, "correctCount"));
        assertTrue((Boolean) MinigameTestSupport.get(parts, "showWrong"));
        assertFalse((Boolean) MinigameTestSupport.get(parts, "solved"));
    }

    @Test
    public void allPlacedAndNoneRightGivesAward35() throws Exception {
        for (int body = 0; body < 3; body++) {
            for (int part = 0; part < 12; part++) {
                // (body + 1) % 3 gives bodies 0, 1 and 2 the variants 1, 2 and 0, so every part is
                // filled but none is right.
                place(body, part, (body + 1) % 3);
            }
        }
        assertEquals(0, MinigameTestSupport.get(parts, "correctCount"));
        assertTrue(MinigameTestSupport.awarded(35));
    }

    // Taps a part of a body, then the choice slot that shows the wanted variant.
    private void place(int body, int part, int variant) throws Exception {
        SpriteSheet ui = (SpriteSheet) MinigameTestSupport.get(parts, "uiSprite");
        SpriteSheet sheet = (SpriteSheet) MinigameTestSupport.get(parts, "partsSprite");
        int[] centers = (int[]) MinigameTestSupport.get(parts, "slotCenters");
        int panelWidth = (Integer) MinigameTestSupport.get(parts, "panelWidth");
        int bottomY = (Integer) MinigameTestSupport.get(parts, "bottomY");
        // The subtraction is halved as a whole because >> binds looser than minus and plus. With a
        // screen 800 wide, a panel 200 wide and a frame 100 wide, (800 - 200 - 200) >> 1 = 200, so
        // body 2 starts at 200 + 200 - centers[0].
        int x = (GameController.screenWidth - panelWidth - ui.getWidth(11) * 2 >> 1) + ui.getWidth(11) * body
                - centers[0];
        int y = GameController.screenHeight - bottomY >> 1;
        // Taps the centre of the part's rectangle on the sheet, offset by the body's origin.
        MinigameTestSupport.tap(x + sheet.getLeft(part) + (sheet.getWidth(part) >> 1),
                y + sheet.getTop(part) + (sheet.getHeight(part) >> 1));
        assertEquals(part, MinigameTestSupport.get(parts, "selectedPart"));
        int[] order = (int[]) MinigameTestSupport.get(parts, "slotOrder");
        int slot = 0;
        // Walks slotOrder until it finds the slot showing the variant; a variant absent from the
        // array runs past its end and throws.
        while (order[slot] != variant) {
            slot++;
        }
        int slotY = (Integer) MinigameTestSupport.get(parts, "slot" + (slot + 1) + "Y");
        // The slot fields are named slot1Y, slot2Y and so on. The tap lands 4 pixels inside the
        // slot's top-left corner.
        MinigameTestSupport.tap((Integer) MinigameTestSupport.get(parts, "slotX") + 4, slotY + 4);
        // Clears any message box so the next tap reaches the board.
        MinigameTestSupport.closeBoxes();
    }
}
