/*
 * Plays the Veins, Match-3 and Race minigames through the real app under Robolectric, and checks
 * the level generators and PathWalker directly. Tests start the app with start and reach a game
 * with openGame, using the minigame menu's keys and confirm icon. They play it by taps and keys
 * from helpers that read the boards' private fields by reflection, and leave with continueToMenu
 * or backToMenu. solveVeins and place search tile rotations for a Veins solution, findMove and
 * lined find a Match-3 swap, and drive steers the car one frame at a time. steadyClock shifts the
 * level clock so that presses are not dropped on the tick where its second turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.herocraft.sdk.android.AppCtrl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Veins, Match-3 and Race opened from the minigame menu and played to their ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MinigamesTest {

    @Test
    public void veinsSolvedByTapsLeadsOnItsTimeOverRetriesAndBackAsks() throws Exception {
        start();
        // Card 0 is Veins, and openGame's level argument is zero-based.
        openGame(0, 0);
        assertEquals(GameController.STATE_VEINS, GameController.currentState);
        VeinsBoard board = (VeinsBoard) get(GameController.class, "veins", null);
        // The turns come from the board's own tiles, so playing them cell by cell in row-major
        // order solves the same board.
        int[][] turns = solveVeins(board);
        assertNotNull("the scrambled board has a solution", turns);
        int cols = (Integer) get(VeinsBoard.class, "columns", board);
        int rows = (Integer) get(VeinsBoard.class, "rows", board);
        int cw = (Integer) get(VeinsBoard.class, "cellWidth", board);
        int ch = (Integer) get(VeinsBoard.class, "cellHeight", board);
        // The board is centred. With a 1024-pixel screen and 8 columns of 100, x0 = (1024 - 800)
        // >> 1 = 112, and the centre of cell x is x0 + x*100 + 50.
        int x0 = (GameController.screenWidth - cols * cw) >> 1;
        int y0 = (GameController.screenHeight - rows * ch) >> 1;
        int taps = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Stops as soon as the board reports solved, so no tap lands after the win.
                for (int k = 0; k < turns[y][x] && !(Boolean) get(VeinsBoard.class, "solved", board); k++) {
                    tap(x0 + x * cw + cw / 2, y0 + y * ch + ch / 2);
                    taps++;
                }
            }
        }
        assertTrue("the connected vein is detected", (Boolean) get(VeinsBoard.class, "solved", board));
        // The panel shows the number of taps made.
        assertEquals(String.valueOf(taps), GameController.panelText);
        assertTrue("solved within getAwardParam(21) seconds", ProfileStore.instance.unlockedFlags[21]);
        // Award 22 must be given exactly when the tap count is within getAwardParam(22).
        assertEquals(taps <= GameController.getAwardParam(22), ProfileStore.instance.unlockedFlags[22]);
        continueToMenu();
        // Winning moves the menu's slot on to the next level.
        assertEquals(1, MiniGameMenu.slotIndex);

        openGame(0, 1);
        board = (VeinsBoard) get(GameController.class, "veins", null);
        // reset(-1) puts the clock past the level's time, and three frames let the board notice
        // it.
        GameController.countdown.reset(-1);
        MinigameTestSupport.frames(3);
        assertTrue((Boolean) get(VeinsBoard.class, "timeOver", board));
        tap(GameController.centerX, GameController.centerY);
        assertEquals(GameController.STATE_VEINS, GameController.currentState);
        assertFalse("a tap after time over starts the level again", (Boolean) get(VeinsBoard.class, "timeOver", board));
        // The restart must set the clock back by more than a minute, to below -60000 ms.
        assertTrue(GameController.countdown.elapsedMillis() < -60000);
        backToMenu();
    }

    @Test
    public void match3PlayedByTapsIsSolvedAndItsTimeOverLeavesAndBackAsks() throws Exception {
        start();
        // Card 1 is Match-3.
        openGame(1, 0);
        assertEquals(GameController.STATE_MATCH3, GameController.currentState);
        Match3Board board = (Match3Board) get(GameController.class, "match3", null);
        GameController.panelText = "1000"; // a score a few moves reach: the level's own asks for dozens
        // Makes at most 60 moves. settle waits until the board takes taps, and a board with no
        // moves gets 20 frames and a tap to reshuffle. Otherwise findMove's pair is swapped by two
        // taps.
        for (int moves = 0; moves < 60 && !(Boolean) get(Match3Board.class, "solved", board); moves++) {
            settle(board);
            if ((Boolean) get(Match3Board.class, "solved", board)) {
                break;
            }
            if ((Boolean) get(Match3Board.class, "noMoves", board)) {
                MinigameTestSupport.frames(20);
                tap(GameController.centerX, GameController.centerY);
                continue;
            }
            int[] move = findMove(board);
            tapCell(board, move[0]);
            tapCell(board, move[1]);
        }
        assertTrue((Boolean) get(Match3Board.class, "solved", board));
        // The score panel counts down to 0 when the level is solved.
        assertEquals("0", GameController.panelText);
        assertTrue("solved within getAwardParam(26) seconds", ProfileStore.instance.unlockedFlags[26]);
        MinigameTestSupport.frames(20);
        continueToMenu();

        // Level 6 (slot 5) is used for the time-over path.
        openGame(1, 5);
        board = (Match3Board) get(GameController.class, "match3", null);
        GameController.countdown.reset(-1);
        // the shown time turns over at the next whole second of the clock (it stands while no move is left)
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && !(Boolean) get(Match3Board.class, "timeUp", board); ) {
            // A board stuck with no moves is reshuffled by a tap after 16 frames, so the clock can
            // run on inside the 3-second wall-clock bound.
            if ((Boolean) get(Match3Board.class, "noMoves", board)) {
                MinigameTestSupport.frames(16);
                tap(GameController.centerX, GameController.centerY);
            }
            MinigameTestSupport.frames(1);
        }
        MinigameTestSupport.frames(20);
        // The message dumps the state, box, clock and score, so a failure shows where the time-up
        // path stopped.
        assertTrue("state " + GameController.currentState + " box " + get(GameController.class, "boxText", null) + " noMoves "
                + get(Match3Board.class, "noMoves", board) + " t " + GameController.countdown.elapsedMillis() + " p "
                + GameController.panelText + " s " + get(Match3Board.class, "solved", board) + " e " + get(GameController.class, "entered", null),
                (Boolean) get(Match3Board.class, "timeUp", board));
        tap(GameController.centerX, GameController.centerY);
        MinigameTestSupport.frames(3);
        assertEquals("time over leaves for the menu", GameController.STATE_MINIGAMES, GameController.currentState);
        openGame(1, 0);
        board = (Match3Board) get(GameController.class, "match3", null);
        if ((Boolean) get(Match3Board.class, "noMoves", board)) { // Back waits for the reshuffle a tap asks for
            MinigameTestSupport.frames(16);
            tap(GameController.centerX, GameController.centerY);
            settle(board);
        }
        backToMenu();
    }

    @Test
    public void aSwapThatLinesUpThreeGemsRemovesThemAndCountsTheScoreDown() throws Exception {
        start();
        openGame(1, 0);
        Match3Board board = (Match3Board) get(GameController.class, "match3", null);
        settle(board);
        Cell[] cells = (Cell[]) get(Match3Board.class, "cells", board);
        int cols = (Integer) get(Match3Board.class, "columns", board);
        // no three alike anywhere; row 0 reads 0 0 1 0 0 ..., so swapping cells 2 and 3 lines up three 0s
        for (int i = 0; i < cells.length; i++) {
            // Diagonal stripes of four gem kinds. Neighbours in a row or a column differ by one
            // mod 4, so no three alike stand anywhere.
            cells[i].gem = (byte) ((i % cols + i / cols) % 4);
        }
        cells[1].gem = 0;
        cells[2].gem = 1;
        cells[3].gem = 0;
        // The expected 270 below is this score less 30 for the three cleared gems.
        GameController.panelText = "300";
        set(Match3Board.class, "solved", board, false); // in case the start's own clearing reached the score
        set(Match3Board.class, "noMoves", board, false); // the start's board may have had none: this one has
        // Keeps the taps below off the clock's turning tick, where presses would be dropped.
        steadyClock();
        // the last cell of a row and the first of the next are no neighbours: the tap selects, no swap
        tapCell(board, cols - 1);
        tapCell(board, cols);
        assertEquals(-1, get(Match3Board.class, "swapTarget", board));
        assertEquals(cols, get(Match3Board.class, "selected", board));
        tapCell(board, 2);
        // After the swap, row 0 reads 0 0 0 1 0, so cells 0 to 2 line up. The new 1 at cell 3 sits
        // over a 0 and the 0 at cell 2 over a 3, so nothing else matches.
        tapCell(board, 3);
        // Waits up to 20 frames for clearTimer to leave the negative value settle treats as idle.
        for (int i = 0; i < 20 && (Integer) get(Match3Board.class, "clearTimer", board) < 0; i++) {
            MinigameTestSupport.frames(1);
        }
        for (int i = 0; i < cells.length; i++) {
            assertEquals("cell " + i + " box " + get(GameController.class, "boxText", null) + " " + GameController.panelText
                    + " " + get(Match3Board.class, "swapStep", board) + " " + get(Match3Board.class, "selected", board),
                    i < 3, cells[i].matched);
        }
        assertEquals("270", GameController.panelText);
    }

    @Test
    public void raceDrivenToTheEndLeadsOnItsTimeOverRetriesAndBackAsks() throws Exception {
        start();
        openGame(2, 0);
        assertEquals(GameController.STATE_RACE, GameController.currentState);
        // Card 2 is Race.
        RaceScene race = (RaceScene) get(GameController.class, "race", null);
        // Drives for up to 6000 frames, until the race is done and the car has stopped.
        for (int i = 0; i < 6000 && !((Boolean) get(RaceScene.class, "raceDone", race)
                && (Integer) get(RaceScene.class, "speed", race) == 0); i++) {
            drive(race);
        }
        assertTrue("the finish is reached in time", (Boolean) get(RaceScene.class, "raceDone", race));
        assertFalse((Boolean) get(RaceScene.class, "timeOver", race));
        // Award 28 must be given exactly when the run had no crash.
        assertEquals((Integer) get(RaceScene.class, "crashCount", race) == 0, ProfileStore.instance.unlockedFlags[28]);
        continueToMenu();

        openGame(2, 9);
        race = (RaceScene) get(GameController.class, "race", null);
        // Drives until finishReached turns true or 200 frames pass, before the clock is forced
        // past the level's time.
        for (int i = 0; i < 200 && !(Boolean) get(RaceScene.class, "finishReached", race); i++) {
            drive(race);
        }
        GameController.countdown.reset(-1);
        // 25 frames let the race notice the time over.
        MinigameTestSupport.frames(25);
        assertTrue((Boolean) get(RaceScene.class, "timeOver", race));
        tap(GameController.centerX, GameController.centerY);
        assertFalse("16 after time over starts the race again", (Boolean) get(RaceScene.class, "timeOver", race));
        assertEquals(GameController.STATE_RACE, GameController.currentState);
        backToMenu();
    }

    @Test
    public void aCarOnAnObstacleCrashesOnceAndSlowsDown() throws Exception {
        start();
        openGame(2, 0);
        RaceScene race = (RaceScene) get(GameController.class, "race", null);
        for (int i = 0; i < 200 && !(Boolean) get(RaceScene.class, "finishReached", race); i++) {
            drive(race);
        }
        // One more frame, so the fields read below belong to the current frame.
        MinigameTestSupport.frames(1);
        RoadMap road = (RoadMap) get(RaceScene.class, "roadMap", race);
        int lane = (Integer) get(RaceScene.class, "playerLane", race);
        int speed = (Integer) get(RaceScene.class, "speed", race);
        int count = (Integer) get(RaceScene.class, "crashCount", race);
        int row = (Integer) get(RaceScene.class, "playerRow", race);
        // Writes 12 into the player's lane at its row and the row before, so the car meets it on
        // the next frame.
        road.set(lane, row, (byte) 12);
        road.set(lane, row - 1, (byte) 12);
        MinigameTestSupport.frames(1);
        assertEquals(count + 1, get(RaceScene.class, "crashCount", race));
        MinigameTestSupport.frames(1);
        // A second frame on the same tiles must not count again: one crash per obstacle.
        assertEquals(count + 1, get(RaceScene.class, "crashCount", race));
        assertTrue((Integer) get(RaceScene.class, "shakeTimer", race) > 0);
        assertTrue((Integer) get(RaceScene.class, "speed", race) < speed);
    }

    @Test
    public void noMatch3LevelIsWonByItsStartingBoardAlone() throws Exception {
        start();
        // Seeds the game's shared random, so the hundred boards are the same on every run.
        CommonUtils.random = new Random(1); // a fixed run of boards
        Method drop = Match3Board.class.getDeclaredMethod("dropCells");
        Method resolve = Match3Board.class.getDeclaredMethod("resolveBoard");
        drop.setAccessible(true);
        resolve.setAccessible(true);
        for (int level = 0; level < 10; level++) {
            MiniGameMenu.slotIndex = level;
            for (int n = 0; n < 10; n++) {
                // Each board is built and started outside the game loop, at the level set in
                // slotIndex just above.
                Match3Board board = new Match3Board();
                board.startGame();
                // the start's clearing as the frames play it: the matched gems drop out, new ones fall in, until none match
                do {
                    drop.invoke(board);
                    for (Cell cell : (Cell[]) get(Match3Board.class, "cells", board)) {
                        cell.matched = false;
                    }
                } while ((Integer) resolve.invoke(board) > 0);
                assertFalse("level " + (level + 1) + " left " + GameController.panelText, (Boolean) get(Match3Board.class, "solved", board));
            }
        }
    }

    @Test
    public void aPathSegmentOfMoreThan127StepsIsWalkedToItsEnd() {
        PathWalker walker = new PathWalker();
        // One segment from (0,0) to (200,0) with step 1. 200 is beyond the 127 that a signed byte
        // can hold.
        walker.setPath(new short[] {0, 0, 200, 0}, (byte) 1, false);
        // step returns true while the walk goes on, so the empty loop runs it to the end.
        while (walker.step()) {
        }
        assertEquals(200, walker.posX);
    }

    @Test
    public void everyVeinsLevelGetsASolvableMapInBoundedTime() throws Exception {
        checkVeinsLevels();
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void everyVeinsLevelGetsASolvableMapOnASmallScreen() throws Exception {
        checkVeinsLevels();
    }

    // ------------------------------------------------------------------ helpers

    /** Ten maps per level, each made by startLevel on a worker that must finish in time, each solvable. */
    private static void checkVeinsLevels() throws Exception {
        start();
        // A daemon worker, so a generator that never returns cannot keep the JVM alive after the
        // timeout.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        try {
            for (int level = 0; level < 10; level++) {
                MiniGameMenu.slotIndex = level;
                VeinsBoard board = new VeinsBoard();
                for (int n = 0; n < 10; n++) {
                    Future<?> made = worker.submit(board::startLevel);
                    // Waits at most 20 s. A slower or endless startLevel throws a TimeoutException
                    // and fails the test.
                    made.get(20, TimeUnit.SECONDS);
                    assertNotNull("level " + (level + 1), solveVeins(board));
                }
            }
        } finally {
            // shutdownNow interrupts a generation that is still running.
            worker.shutdownNow();
        }
    }

    private static boolean side(int tile, int bit) {
        // True if the given bit of the 8-bit tile is set. Each side has two bits, as place
        // compares them: 0-1 top, 2-3 right, 4-5 bottom, 6-7 left.
        return (tile >> bit & 1) != 0;
    }

    /**
     * Quarter turns per cell that join every vein end to its neighbour's and turn the fixed start and end
     * tiles out of the board (a fixed tile needing none gets four, so its edge is registered); null if none.
     */
    private static int[][] solveVeins(VeinsBoard board) throws Exception {
        // tiles holds each cell's current bits and fixed marks the start and end tiles. shown
        // collects the rotated tiles chosen so far.
        byte[][] tiles = (byte[][]) get(VeinsBoard.class, "tiles", board);
        boolean[][] fixed = (boolean[][]) get(VeinsBoard.class, "fixed", board);
        int rows = tiles.length;
        int cols = tiles[0].length;
        int[][] turns = new int[rows][cols];
        int[][] shown = new int[rows][cols];
        // Searches from cell 0 in row-major order.
        if (!place(tiles, fixed, shown, turns, 0)) {
            return null;
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (fixed[y][x] && turns[y][x] == 0) {
                    turns[y][x] = 4;
                }
            }
        }
        return turns;
    }

    private static boolean place(byte[][] tiles, boolean[][] fixed, int[][] shown, int[][] turns, int at) {
        int rows = tiles.length;
        int cols = tiles[0].length;
        // All cells are placed, and the checks made along the way already covered every edge.
        if (at == rows * cols) {
            return true;
        }
        int x = at % cols;
        int y = at / cols;
        // & 255 turns the signed byte into 0..255 before shifting.
        int t = tiles[y][x] & 255;
        for (int k = 0; k < 4; k++) {
            // A rotation fits when its bits mirror those facing it from the left and upper
            // neighbours (their bit 2 against this bit 7 and 3 against 6; bit 4 against 1 and 5
            // against 0). It must also open no side onto the top, the bottom or an outer column,
            // except that a fixed tile in the left or right column must open onto it.
            boolean fits = (x > 0 ? side(shown[y][x - 1], 2) == side(t, 7) && side(shown[y][x - 1], 3) == side(t, 6)
                    : fixed[y][x] ? side(t, 6) || side(t, 7) : !side(t, 6) && !side(t, 7))
                    && (y > 0 ? side(shown[y - 1][x], 4) == side(t, 1) && side(shown[y - 1][x], 5) == side(t, 0)
                    : !side(t, 0) && !side(t, 1))
                    && (x < cols - 1 || (fixed[y][x] ? side(t, 2) || side(t, 3) : !side(t, 2) && !side(t, 3)))
                    && (y < rows - 1 || !side(t, 4) && !side(t, 5));
            if (fits) {
                // Later checks read only cells before at, so a failed branch needs no undo: shown
                // and turns are overwritten on the next try.
                shown[y][x] = t;
                turns[y][x] = k;
                if (place(tiles, fixed, shown, turns, at + 1)) {
                    return true;
                }
            }
            // A quarter turn: the high two bits wrap to the low end. For example, 0b00000011 (top)
            // becomes 0b00001100 (right), and 0b11000000 (left) becomes 0b00000011 (top).
            t = (t << 2 | t >> 6) & 255;
        }
        // No rotation fits, so the search backtracks to the previous cell.
        return false;
    }

    /** Steps frames until the board takes taps again. */
    private static void settle(Match3Board board) throws Exception {
        // Runs at most 400 frames. Each one first closes award boxes, then checks that swapStep,
        // clearTimer and spawnTimer are all negative, the board's idle values.
        for (int i = 0; i < 400; i++) {
            closeBoxes();
            if ((Integer) get(Match3Board.class, "swapStep", board) < 0 && (Integer) get(Match3Board.class, "clearTimer", board) < 0
                    && (Integer) get(Match3Board.class, "spawnTimer", board) < 0) {
                return;
            }
            MinigameTestSupport.frames(1);
        }
    }

    /** Two neighbouring cells whose swap lines up three alike. */
    private static int[] findMove(Match3Board board) throws Exception {
        Cell[] cells = (Cell[]) get(Match3Board.class, "cells", board);
        int cols = (Integer) get(Match3Board.class, "columns", board);
        for (int i = 0; i < cells.length; i++) {
            // Only the right neighbour (never past the row's end) and the one below are tried,
            // which covers every adjacent pair once.
            for (int j : new int[] {i % cols < cols - 1 ? i + 1 : -1, i + cols < cells.length ? i + cols : -1}) {
                if (j < 0) {
                    continue;
                }
                byte a = cells[i].gem;
                // Swaps in place, tests both cells and swaps back before deciding, so the board is
                // left as it was found.
                cells[i].gem = cells[j].gem;
                cells[j].gem = a;
                boolean match = lined(cells, cols, i) || lined(cells, cols, j);
                cells[j].gem = cells[i].gem;
                cells[i].gem = a;
                if (match) {
                    return new int[] {i, j};
                }
            }
        }
        // Reached only when the board's noMoves is false yet no pair lines up.
        throw new AssertionError("no move although the board says there is one");
    }

    private static boolean lined(Cell[] cells, int cols, int i) {
        // i - x is the row's first index and i - x + cols is one past its last, so the horizontal
        // runs stay inside the row. For example, with 8 columns, i = 10 scans 8..15.
        int x = i % cols;
        int h = 1;
        for (int k = i - 1; k >= i - x && cells[k].gem == cells[i].gem; k--) h++;
        for (int k = i + 1; k < i - x + cols && cells[k].gem == cells[i].gem; k++) h++;
        int v = 1;
        for (int k = i - cols; k >= 0 && cells[k].gem == cells[i].gem; k -= cols) v++;
        for (int k = i + cols; k < cells.length && cells[k].gem == cells[i].gem; k += cols) v++;
        // Three alike in either direction through i counts as a line.
        return h >= 3 || v >= 3;
    }

    private static void tapCell(Match3Board board, int i) throws Exception {
        int cols = (Integer) get(Match3Board.class, "columns", board);
        int rows = (Integer) get(Match3Board.class, "rows", board);
        int cw = (Integer) get(Match3Board.class, "cellWidth", board);
        int ch = (Integer) get(Match3Board.class, "cellHeight", board);
        // the board is centred in the view size it took at its start
        tap((((Integer) get(Match3Board.class, "screenWidth", board) - cw * cols) >> 1) + i % cols * cw + cw / 2,
                (((Integer) get(Match3Board.class, "screenHeight", board) - ch * rows) >> 1) + i / cols * ch + ch / 2);
    }

    /** One frame of driving: taps the banner away, keeps to a lane clear for the next rows, jumps the markers. */
    private static void drive(RaceScene race) throws Exception {
        // While a banner is up, this frame only taps it away.
        if (get(RaceScene.class, "banner", race) != null) {
            tap(GameController.centerX, GameController.centerY);
            return;
        }
        RoadMap road = (RoadMap) get(RaceScene.class, "roadMap", race);
        int row = (Integer) get(RaceScene.class, "playerRow", race);
        int lane = (Integer) get(RaceScene.class, "laneIndex", race);
        int best = lane;
        // Tries the current lane first, then the nearer lanes, left before right. Lanes run from 0
        // to 2.
        for (int d : new int[] {0, -1, 1, -2, 2}) {
            int l = lane + d;
            if (l >= 0 && l < 3 && clear(road, l, row)) {
                best = l;
                break;
            }
        }
        if (best != lane) {
            // A left or right key towards the chosen lane, then the next call goes on.
            key(best < lane ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (road.get(lane, row - 1) == 127 || road.get(lane, row) == 127) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        } else {
            MinigameTestSupport.frames(1);
        }
    }

    private static boolean clear(RoadMap road, int lane, int row) {
        // Looks at the player's row and the three rows before it. Values 1, 12 and 17 block the
        // lane.
        for (int r = row - 3; r <= row; r++) {
            byte t = road.get(lane, r);
            if (t == 1 || t == 12 || t == 17) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ the app and its input

    /** Starts the app and waits past loading and the first-run name entry with a fresh profile. */
    private static void start() {
        // Unlike launch in MenuAndStoryTest, this skips name entry: a tap leaves loading, a
        // missing profile is reset, and the state is set to the main menu directly.
        Robolectric.buildActivity(AppCtrl.class).setup();
        MinigameTestSupport.frames(10);
        tap(GameController.centerX, GameController.centerY);
        if (ProfileStore.instance.unlockedFlags == null) {
            GameController.resetProfile();
        }
        GameController.setState(GameController.STATE_MAIN_MENU);
        MinigameTestSupport.frames(3);
    }

    /** From the main menu or the minigame menu: card `card`, level picked by the keys, started by the confirm icon. */
    private static void openGame(int card, int level) throws Exception {
        MiniGameMenu.unlockedMask = 0x3F; // all six retail codes
        closeBoxes();
        if (GameController.currentState != GameController.STATE_MINIGAMES) {
            GameController.setState(GameController.STATE_MINIGAMES);
            MinigameTestSupport.frames(3);
        }
        // Five lefts and then card rights count the card from the first one. Ten lefts and then
        // level rights do the same for the level below.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        for (int i = 0; i < card; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        MiniGameMenu menu = (MiniGameMenu) get(GameController.class, "miniGameMenu", null);
        // Presses centre until the menu's state field reads 2, at most three times with 14 frames
        // each, after which left and right pick the level.
        for (int i = 0; i < 3 && (Integer) get(MiniGameMenu.class, "state", menu) != 2; i++) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            MinigameTestSupport.frames(14);
        }
        for (int i = 0; i < 10; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        for (int i = 0; i < level; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(level, MiniGameMenu.slotIndex);
        // The bottom-left icon starts the game, tapped up to three times while the minigame menu
        // is still shown.
        for (int i = 0; i < 3 && GameController.currentState == GameController.STATE_MINIGAMES; i++) {
            tapCorner(false);
            MinigameTestSupport.frames(3);
        }
    }

    /** Confirms the message boxes shown (awards) until none is left. */
    private static void closeBoxes() throws Exception {
        // Taps the bottom-left icon up to 10 times. Unlike MinigameTestSupport.closeBoxes, it does
        // not fail if a box stays open.
        for (int i = 0; i < 10 && (get(GameController.class, "boxText", null) != null
                || !((java.util.Vector<?>) get(GameController.class, "messages", null)).isEmpty()); i++) {
            tapCorner(false);
        }
    }

    /** Closes the award boxes and taps on until the game has gone back to the minigame menu. */
    private static void continueToMenu() {
        // Taps up to 20 times with 15 frames each, then requires the minigame menu.
        for (int i = 0; i < 20 && GameController.currentState != GameController.STATE_MINIGAMES; i++) {
            tapCorner(false);
            MinigameTestSupport.frames(15);
        }
        assertEquals(GameController.STATE_MINIGAMES, GameController.currentState);
    }

    /** Back asks with the "toMenu" box; its confirm leaves for the minigame menu. */
    private static void backToMenu() throws Exception {
        int state = GameController.currentState;
        steadyClock();
        key(KeyEvent.KEYCODE_BACK);
        // Back must only ask: the box shows the toMenu text, and the state is unchanged until the
        // confirm.
        assertEquals(CommonUtils.getStringFromProperties("toMenu"), get(GameController.class, "boxText", null));
        assertEquals(state, GameController.currentState);
        tapCorner(false);
        MinigameTestSupport.frames(3);
        assertEquals(GameController.STATE_MINIGAMES, GameController.currentState);
    }

    /**
     * A press on the tick where the level clock's shown second turns (or after a pause of over half a second) is
     * dropped (resetPressState): the clock is set 0.9 s before its next turn, for the presses that follow.
     */
    private static void steadyClock() {
        int t = GameController.countdown.elapsedMillis();
        // Worked numbers: t = 2350 gives reset(2000 + 100) = 2100, which is 0.9 s before 3000. t =
        // -2350 gives -2000 - 900 = -2900, which is 0.9 s before -2000, because integer division
        // rounds toward zero.
        GameController.countdown.reset(t / 1000 * 1000 - (t < 0 ? 900 : -100));
        GameController.countdown.toString();
    }

    /**
     * Reads a declared field of class c, with a null owner for static fields. Because the class is
     * given explicitly, a field declared on a superclass can be read too.
     */
    private static Object get(Class<?> c, String name, Object owner) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Class<?> c, String name, Object owner, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void tapCorner(boolean right) {
        // The same geometry as tapConfirm: margin screenWidth >> 7 (8 on a 1024-pixel screen) and
        // the centre of common sprite 2. right mirrors x across the screen.
        int margin = GameController.screenWidth >> 7;
        SpriteSheet s = GameController.commonSprites;
        int x = margin + (s.getWidth(2) >> 1);
        tap(right ? GameController.screenWidth - x : x, GameController.screenHeight - margin - (s.getHeight(2) >> 1));
    }

    private static void tap(int x, int y) {
        // Like MinigameTestSupport.tap, but with two frames after the release instead of three.
        long t = SystemClock.uptimeMillis();
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MinigameTestSupport.frames(1);
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        MinigameTestSupport.frames(2);
    }

    private static void key(int code) {
        // Sends down, a frame, up and a frame, so each key press spans two frames.
        Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        MinigameTestSupport.frames(1);
        Main.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        MinigameTestSupport.frames(1);
    }
}
