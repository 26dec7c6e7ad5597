/*
 * Drives the whole app through Robolectric to check the main menu, the story, awards, renaming,
 * pausing, the news and storage error boxes and the debug overlay. Each test begins with launch,
 * which builds a new AppCtrl activity and plays it to the main menu. A second launch in the same
 * test checks what outlives a new activity. Input goes in three ways: press queues an action code
 * for the next frames, tapTile and tapConfirm work out screen points from the menu's and sprites'
 * geometry and tap them, and typeCheat sends key events. Private game fields are read through the
 * reflection helper field, and MinigameTestSupport advances the main looper frame by frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.ef;
import com.herocraft.sdk.android.fr;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main menu's commands, the story, awards, rename, pause, the news and storage error boxes, the debug overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas cannot draw a bitmap partly off the screen (the hall, comics)
public class MenuAndStoryTest {
    /**
     * The activity of the latest launch. launch replaces it each time, so pause, resume and
     * isFinishing act on the newest one.
     */
    private ActivityController<AppCtrl> host;

    @Test
    public void theStoryRunsItsStepsAndItsPlaceSurvivesARestart() throws Exception {
        launch();
        // Tile 6 opens the story screen, and each press(16) after that runs the story's next step.
        tapTile(6);
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        press(16);
        assertEquals(GameController.STATE_COMIC, GameController.currentState);
        // Pages through the comic with at most 40 presses, so a comic that never returns fails the
        // assertion below instead of looping forever.
        for (int i = 0; i < 40 && GameController.currentState == GameController.STATE_COMIC; i++) {
            press(16);
        }
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        // The comic counts as the first step done, so its place is 1; the dialog's skip below
        // makes it 2.
        assertEquals(1, GameScene.place(ProfileStore.instance));
        press(16);
        assertEquals(GameController.STATE_DIALOG, GameController.currentState);
        press(32); // skip
        assertEquals(2, GameScene.place(ProfileStore.instance));
        press(16);
        assertEquals(GameController.STATE_VEINS, GameController.currentState);
        // Veins was opened at its first slot, with the story recorded as the state to come back
        // to.
        assertEquals(0, MiniGameMenu.slotIndex);
        assertEquals(GameController.STATE_STORY, GameController.getLauncherState());
        GameController.advanceSequence(); // the minigame is won
        // Two frames let the controller switch back to the recorded story state.
        MinigameTestSupport.frames(2);
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        press(16);
        press(32);
        press(16);
        assertEquals(GameController.STATE_PARTS, GameController.currentState);
        press(64); // Parts' back returns to the story, the step not done
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        // Step 4 is the Parts step, still pending. The relaunch below must keep it, so that the
        // next press reopens Parts rather than an earlier step.
        assertEquals(4, ProfileStore.instance.state.step);

        launch();
        assertEquals(4, ProfileStore.instance.state.step);
        tapTile(6);
        press(16);
        assertEquals(GameController.STATE_PARTS, GameController.currentState);
    }

    @Test
    public void injectsLaneWinResumesTheStoryWithItsStepDone() throws Exception {
        launch();
        tapTile(6);
        ProfileStore.instance.state.step = 9; // game 7 0
        press(16);
        assertEquals(GameController.STATE_INJECT, GameController.currentState);
        GameController.resumeState(); // what Inject calls on its lane win when the story launched it
        MinigameTestSupport.frames(2);
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        // The lane win counts the step as done, so step 9 becomes 10.
        assertEquals(10, ProfileStore.instance.state.step);
    }

    @Test
    public void aStepEndedOnAPressLeavesTheStoryScreenUntilANewTap() throws Exception {
        launch();
        tapTile(6);
        ProfileStore.instance.state.step = 8; // game 5 0: Ping, which ends its won match on a press
        press(16);
        Object ping = MinigameTestSupport.screen("ping");
        // Sets Ping's private phase to 4 and pauseTimer to 0 by reflection: the point where its
        // won match waits for a press.
        MinigameTestSupport.set(ping, "phase", 4);
        MinigameTestSupport.set(ping, "pauseTimer", 0);
        long t = SystemClock.uptimeMillis(); // a tap held over two frames, as a finger is
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, GameController.centerX, GameController.centerY, 0));
        MinigameTestSupport.frames(2);
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, GameController.centerX, GameController.centerY, 0));
        // Five frames after the release let the win hand control back to the story.
        MinigameTestSupport.frames(5);
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        // Step 8 is done, yet the story stays on its screen and does not start step 9 from the
        // same press. Only the new tap below opens Inject.
        assertEquals(9, ProfileStore.instance.state.step);
        MinigameTestSupport.tap(GameController.centerX, GameController.centerY);
        assertEquals(GameController.STATE_INJECT, GameController.currentState);
    }

    @Test
    public void aComicFromTheMenuPlaysToItsEndAndReturns() throws Exception {
        launch();
        // Tile 10 opens comic number 2 straight from the menu, and its end returns to the main
        // menu instead of the story.
        tapTile(10);
        assertEquals(GameController.STATE_COMIC, GameController.currentState);
        assertEquals(2, GameController.comicNumber);
        for (int i = 0; i < 40 && GameController.currentState == GameController.STATE_COMIC; i++) {
            press(16);
        }
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void menuCommandsLeadToTheirScreensAndTheSoundSettingIsKept() throws Exception {
        launch();
        // Pairs of a menu tile and the state it must open. After each one, Back (64) and three
        // frames must return to the main menu.
        int[][] commands = {{8, GameController.STATE_MINIGAMES}, {2, GameController.STATE_AWARDS},
                {18, GameController.STATE_SHOP}, {1, GameController.STATE_NAME_ENTRY}};
        for (int[] c : commands) {
            tapTile(c[0]);
            assertEquals(c[1], GameController.currentState);
            press(64);
            MinigameTestSupport.frames(3);
            assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
        }
        // Tile 13 switches the sound off. The relaunch checks that the off setting outlives a new
        // activity.
        tapTile(13);
        assertFalse(SoundManager.soundEnabled);
        launch();
        assertFalse(SoundManager.soundEnabled);
        press(64); // Back fires the last slot: exit
        // Twelve frames give the exit time to reach the activity's finish.
        MinigameTestSupport.frames(12);
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void anAwardGivenInPlayShowsAfterARestartAndOpensItsText() throws Exception {
        launch();
        // Award 21 is given directly and its message box is confirmed before the relaunch, which
        // must still show it unlocked.
        GameController.giveAward(21);
        press(16); // the award's message
        launch();
        assertTrue(ProfileStore.instance.unlockedFlags[21]);
        tapTile(2);
        AwardsScreen hall = (AwardsScreen) field(GameController.class, "awardsScreen", null);
        SpriteSheet awards = (SpriteSheet) field(AwardsScreen.class, "awardsImage", hall);
        // Screen point of award 3: the centre of its frame in the awards sprite sheet, shifted by
        // the hall's current scroll. For example, a frame at left 300 and width 100 with scrollX
        // 50 gives x = 300 + 50 - 50 = 300.
        int x = awards.getLeft(3) + awards.getWidth(3) / 2 - (Integer) field(AwardsScreen.class, "scrollX", hall);
        int y = awards.getTop(3) + awards.getHeight(3) / 2 - (Integer) field(AwardsScreen.class, "scrollY", hall);
        MinigameTestSupport.tap(x, y);
        assertEquals(3, field(AwardsScreen.class, "selectedAward", hall));
        assertNotNull(field(AwardsScreen.class, "awardList", hall));
        // the text is laid out once a selection, not again on every frame
        Object text = field(AwardsScreen.class, "awardList", hall);
        MinigameTestSupport.frames(2);
        assertSame(text, field(AwardsScreen.class, "awardList", hall));
    }

    @Test
    public void renameRefusesAUsedNameAndKeepsTheProgressUnderTheNewOne() throws Exception {
        launch();
        // A vitamin count saved under the old name must follow the rename.
        ProfileStore.instance.vitaminCount = 7;
        GameController.saveAllProgress();
        tapTile(1);
        tapConfirm(); // the current name is in use: no confirm
        assertEquals(GameController.STATE_NAME_ENTRY, GameController.currentState);
        // The name is set directly rather than typed, as launch does.
        NameEntryMenu.playerName = "NEW";
        tapConfirm();
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
        launch();
        assertEquals("NEW", ProfileStore.instance.getAccount());
        assertEquals(7, ProfileStore.instance.vitaminCount);
    }

    @Test
    public void pauseStopsTheLoopAndTheSoundsAndResumeGoesOn() throws Exception {
        launch();
        host.pause();
        // While the activity is paused, five frames of looper time must leave idleFrames
        // unchanged; after resume it must grow again.
        int frame = GameController.idleFrames;
        MinigameTestSupport.frames(5);
        assertEquals(frame, GameController.idleFrames);
        assertTrue(Main.paused);
        assertTrue(SoundManager.paused);
        host.resume();
        MinigameTestSupport.frames(5);
        assertTrue(GameController.idleFrames > frame);
        assertFalse(SoundManager.paused);
    }

    @Test
    public void theNewsMessageShowsAndItsConfirmOpensTheLink() throws Exception {
        launch();
        ef.a("Big news", "http://news.example/1");
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_NEWS, GameController.currentState);
        assertEquals("Big news", field(GameController.class, "boxText", null));
        // Confirm (32) on the news box must start a VIEW intent for the link that was passed in,
        // and then return to the main menu.
        press(32);
        // Robolectric's activity shadow records the activities the app started; the next one is
        // the link's intent.
        Intent opened = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example/1", opened.getDataString());
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    @Test
    public void aFailedSaveShowsTheStorageErrorBox() throws Exception {
        launch();
        // the store's record cannot be written: its temporary file's name is taken by a folder
        File records = new File(RuntimeEnvironment.getApplication().getFilesDir(), "records");
        // mkdirs must succeed, so that the folder really holds that name before the save.
        assertTrue(new File(records, "store" + fr.a() + ".new").mkdirs());
        // Tile 12's command saves the store. The write fails, and the box must then show the
        // storage error text.
        tapTile(12);
        assertEquals(CommonUtils.getStringFromProperties("csh_error_storage"), field(GameController.class, "boxText", null));
    }

    @Test
    public void theDebugOverlayTogglesOnItsKeysOnlyWhenEnabled() throws Exception {
        launch();
        // Both statics are set explicitly, so the outcome does not depend on state left by earlier
        // code.
        InputHandler.debugOverlay = false;
        GameController.chtEnabled = false;
        // With chtEnabled false, the keys 7, 1, 3 must leave the overlay off; with it true, each
        // run of the keys flips the overlay.
        typeCheat();
        assertFalse(InputHandler.debugOverlay);
        GameController.chtEnabled = true;
        typeCheat();
        assertTrue(InputHandler.debugOverlay);
        typeCheat();
        assertFalse(InputHandler.debugOverlay);
        GameController.chtEnabled = false;
    }

    // Starts the app (again) and goes past loading; a first run enters the name P.
    private void launch() {
        // setup takes the activity through create, start and resume. Ten frames then let loading
        // finish before press(16) continues past it.
        host = Robolectric.buildActivity(AppCtrl.class).setup();
        MinigameTestSupport.frames(10);
        press(16);
        if (GameController.currentState == GameController.STATE_NAME_ENTRY) {
            NameEntryMenu.playerName = "P";
            press(32);
        }
        assertEquals(GameController.STATE_MAIN_MENU, GameController.currentState);
    }

    private static void typeCheat() {
        // Each digit is sent as a down and an up key event straight to the game's canvas, with no
        // frames in between.
        for (int code : new int[] {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3}) {
            Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    // Taps the main menu's tile, opening its row first when the tile is not the row's head.
    private static void tapTile(int tile) throws Exception {
        // menuScreen's buttons are WaveRow rows. Each row's tiles array lists tile numbers, and xs
        // and ys give each tile's screen position.
        MenuScreen menu = (MenuScreen) field(GameController.class, "menuScreen", null);
        for (WaveRow row : (WaveRow[]) field(MenuScreen.class, "buttons", menu)) {
            for (int i = 0; i < row.tiles.length; i++) {
                if (row.tiles[i] == tile) {
                    if (i > 0) {
                        // Taps the row's head at the vertical middle of its sprite, then waits 20
                        // frames for the row to open.
                        MinigameTestSupport.tap(row.xs[0], row.ys[0] + (menu.menuImage.getHeight(row.tiles[0]) >> 1));
                        MinigameTestSupport.frames(20);
                    }
                    // Half the sprite height is added to ys to hit the tile's middle, and 14
                    // frames let its command take effect.
                    MinigameTestSupport.tap(row.xs[i], row.ys[i] + (menu.menuImage.getHeight(tile) >> 1));
                    MinigameTestSupport.frames(14);
                    return;
                }
            }
        }
        // A tile number that appears in no row fails the test at once.
        throw new AssertionError("no tile " + tile);
    }

    private static void tapConfirm() {
        // The margin is 1/128 of the screen width (6 on an 800-pixel screen). The tap lands on the
        // centre of common sprite 2 in the bottom-left corner.
        int margin = GameController.screenWidth >> 7;
        SpriteSheet s = GameController.commonSprites;
        MinigameTestSupport.tap(margin + (s.getWidth(2) >> 1), GameController.screenHeight - margin - (s.getHeight(2) >> 1));
    }

    /**
     * Reads a declared field of class c, private or not. A null owner reads a static field.
     */
    private static Object field(Class<?> c, String name, Object owner) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // A key the game reads as this action code.
    private static void press(int code) {
        // Sets InputHandler's pending action and runs three frames for the game to take it in.
        InputHandler.pendingAction = code;
        MinigameTestSupport.frames(3);
    }
}
