/*
 * Drives the game's first start through Robolectric. Each test builds the AppCtrl Activity,
 * advances frames, taps at computed screen points, and checks GameController's state and the
 * profile names from fr.d(). The helpers read private NameEntryMenu and GameController fields by
 * reflection to place taps on the on-screen keyboard and the confirm arrow, so they must follow
 * the menu's layout code whenever it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.fr;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start: loading, first-run name entry on the on-screen keyboard, main menu; then a second start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStartTest {

    @Test
    public void firstRunEntersANameThenTheMenuAndTheNextStartGoesStraightToTheMenu() throws Exception {
        Robolectric.buildActivity(AppCtrl.class).setup();
        MinigameTestSupport.frames(20);
        // After twenty frames the loading screen is still up, waiting for the tap below.
        assertEquals(GameController.STATE_LOADING, GameController.currentState);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_NAME_ENTRY, GameController.currentState);

        // the prompt text is refused: no confirm arrow to tap
        tapConfirm();
        assertEquals(GameController.STATE_NAME_ENTRY, GameController.currentState);

        typeKey(1, 0); // Q
        typeKey(0, 5); // 6
        assertEquals("Q6", NameEntryMenu.playerName);
        tapConfirm();
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
        assertArrayEquals(new String[] {"Q6"}, fr.d());

        // the saved profile: after loading the game goes to the main menu
        Robolectric.buildActivity(AppCtrl.class).setup();
        MinigameTestSupport.frames(10);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void aProfileWithoutSavedDataIsRecreatedThroughTheNameEntry() throws Exception {
        // a profile list naming a current profile whose stored data is missing
        File records = new File(RuntimeEnvironment.getApplication().getFilesDir(), "records");
        records.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(records, "profiles")))) {
            // Two ints and then the name, with no store file written beside it, so the list names
            // a profile whose data cannot be loaded.
            out.writeInt(0);
            out.writeInt(1);
            out.writeUTF("Lost");
        }
        Robolectric.buildActivity(AppCtrl.class).setup();
        MinigameTestSupport.frames(10);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_NAME_ENTRY, GameController.currentState);
        typeKey(2, 0); // A
        tapConfirm();
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
        assertArrayEquals(new String[] {"A"}, fr.d());
        // Recreating the profile writes its data file.
        assertTrue(new File(records, "store0").isFile());
    }

    // Taps the key of the on-screen keyboard at this row and column, laid out as NameEntryMenu lays it out.
    private static void typeKey(int row, int col) throws Exception {
        Field f = NameEntryMenu.class.getDeclaredField("sprites");
        f.setAccessible(true);
        NameEntryMenu menu = (NameEntryMenu) field(GameController.class, "nameEntry");
        SpriteSheet keys = (SpriteSheet) f.get(menu);
        String[] rows = (String[]) field(NameEntryMenu.class, "rows", menu);
        int tileW = keys.getWidth(12);
        int tileH = keys.getHeight(12);
        int barH = keys.getHeight(10);
        // One tile wider than the first row: with 10 keys of 20 px the grid is 220 px.
        int gridW = rows[0].length() * tileW + tileW;
        int gridH = rows.length * tileH + barH;
        int boxY = (GameController.screenHeight - gridH) >> 1;
        // The grid is centred and shifted right by half a tile; shorter rows are indented by half
        // their missing keys, so a 7-key row under 10 keys of 20 px starts 30 px in.
        int x = ((GameController.screenWidth - gridW + tileW) >> 1) + ((rows[0].length() - rows[row].length()) * tileW >> 1)
                + tileW * col;
        // Row 0 starts a half bar plus a quarter bar below the top of the centred box, and the tap
        // below lands on the tile's centre.
        int y = (barH >> 1) + boxY + (barH >> 2) + tileH * row;
        MinigameTestSupport.tap(x + (tileW >> 1), y + (tileH >> 1));
    }

    private static void tapConfirm() {
        // The confirm arrow sits in the bottom-left corner, inset by 1/128 of the screen width: 6
        // px on an 800 px screen.
        int margin = GameController.screenWidth >> 7;
        SpriteSheet s = GameController.commonSprites;
        MinigameTestSupport.tap(margin + (s.getWidth(2) >> 1), GameController.screenHeight - margin - (s.getHeight(2) >> 1));
    }

    private static Object field(Class<?> c, String name) throws Exception {
        return field(c, name, null);
    }

    /**
     * Reads a static field when owner is null, and an instance field otherwise.
     */
    private static Object field(Class<?> c, String name, Object owner) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
