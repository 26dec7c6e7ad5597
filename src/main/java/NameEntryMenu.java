/*
 * On-screen keyboard for typing a player name. setup loads the keyboard sprites and the starting
 * name. paint draws the box, title bar, current name and key grid, and turns a touch on a key into
 * pendingAction 16. handleKey applies GameController.pendingInput: 16 edits the name at the
 * cursor, 32 confirms it and 64 leaves the menu outside the first run. setup must run before paint
 * or handleKey, since it sets rows, font and sprites. playerName is static, so every instance
 * shares it.
 */
import com.herocraft.sdk.android.fq;
import com.herocraft.sdk.android.fr;

public class NameEntryMenu {

    private SpriteSheet sprites;
    /**
     * Key labels per row, where '<' is drawn as backspace and '_' types a space. paint centres
     * every row against rows[0], so the first row sets the grid width.
     */
    private String[] rows;
    /**
     * Set by a touch in paint and read by code 16 in handleKey. cursorRow stays -1 until a key is
     * touched.
     */
    private int cursorCol;
    private int cursorRow = -1;
    /**
     * Set by setup. While true, the first typed character replaces the prefilled name.
     */
    private boolean resetOnInput;
    private GlyphFont font;
    static String playerName = "vkText";
    /**
     * Set by code 16 and cleared by code 0. paint uses it to draw the cursor key as pressed.
     */
    public boolean highlighted = false;
    private int screenW;
    private int screenH;

    // Draws the title bar with the current name and the on-screen keyboard
    public void paint(fq g) {
        GameController.drawBackdrop(g);
        int borderWidth = sprites.getWidth(10);
        int tileHeight = sprites.getHeight(10);
        int tileW = sprites.getWidth(12);
        int tileH = sprites.getHeight(12);

        // The grid is one tile wider than the first row of keys and one title-bar height taller
        // than the rows.
        int gridW = rows[0].length() * tileW + tileW;
        int gridH = rows.length * tileH + tileHeight;

        // Subtraction binds before >>, so this is (screenW - gridW) / 2. Example: screenW 800 and
        // a 10-key first row of 60-pixel tiles give gridW 660 and boxX 70.
        int boxX = screenW - gridW >> 1;
        int boxY = screenH - gridH >> 1;

        // The title bar spans the screen minus four border widths, centred. slideR is where the
        // end tiles are placed from, and the right one is drawn at slideR + borderWidth - 1.
        int slideH = screenW - (borderWidth << 2);
        int slideX = screenW - slideH >> 1;
        int slideR = slideX + slideH - borderWidth;

        GameController.drawNinePatch(g, boxX, boxY, gridW, gridH, sprites, 0, false, false);

        // Title bar: repeated middle tile between the two end tiles
        for (int i = slideX; i < slideR; i++) {
            sprites.drawFrame(g, 10, i, boxY - (tileHeight >> 1), 0, 0);
        }

        sprites.drawFrame(g, 9, slideX, boxY - (tileHeight >> 1), 0, 0);
        sprites.drawFrame(g, 11, slideR + borderWidth - 1, boxY - (tileHeight >> 1), 0, 0);

        // Current name centered on the title bar
        font.drawString(g, playerName, slideX + (slideH >> 1), boxY, 3);

        for (int row = 0; row < rows.length; row++) {
            int cols = rows[row].length();
            // Shorter rows shift right by half the missing keys. Example: a 10-key first row, an
            // 8-key row and tileW 60 move rowX 60 pixels right.
            int rowX = (screenW - gridW + tileW >> 1) + ((rows[0].length() - cols) * tileW >> 1);
            // Same for every row; the row offset is added in py.
            int rowY = (tileHeight >> 1) + boxY + (tileHeight >> 2);

            for (int col = 0; col < cols; col++) {
                int px = rowX + tileW * col;
                int py = rowY + tileH * row;

                // Pressed key or normal key background
                if (row == cursorRow && col == cursorCol && highlighted) {
                    sprites.drawFrame(g, 13, px, py, 0, 0);
                } else {
                    sprites.drawFrame(g, 12, px, py, 0, 0);
                }

                // Backspace uses its own sprite; all other keys draw their character
                if (rows[row].charAt(col) == '<') {
                    sprites.drawFrame(g, 15, px, py, 0, 0);
                } else {
                    font.drawString(g, rows[row].substring(col, col + 1), px + (tileW >> 1), py + (tileH >> 1), 3);
                }

                // A touch on this key selects it and queues a key press
                if (GameController.touchConsumed && SpriteSheet.inBounds(px, py, tileW, tileH)) {
                    cursorCol = col;
                    cursorRow = row;
                    GameController.pendingAction = 16;
                }
            }
        }

        // Flag names already used by a profile, the prompt text and empty names
        boolean nameConflict = false;
        for (int i = 0; i < fr.d().length; i++) {
            if (playerName.equals(fr.d()[i])) {
                nameConflict = true;
            }
        }
        if (playerName.equals(CommonUtils.getStringFromProperties("Enter_Name"))) {
            nameConflict = true;
        } else if (playerName.equals("")) {
            nameConflict = true;
        }

        // A conflict passes -1 instead of 0 as the first value. The second value is -1 on the
        // first run and 1 otherwise.
        GameController.drawNavArrows(g, nameConflict ? -1 : 0, GameController.firstRun ? -1 : 1);

    }

    public void setup(String[] keyRows, GlyphFont f) {
        rows = keyRows;
        font = f;
        resetOnInput = true;
        screenW = Main.canvas.getWidth();
        screenH = Main.canvas.getHeight();
        // Percent of a 1024x600 reference per axis; the axis with the lower percent picks
        // screenSize and its reference. Example: 800x480 gives 78 and 80, so 800 against 1024. At
        // or above the reference both become 0.
        int widthScore = GameController.screenWidth * 100 / 1024;
        int heightScore = GameController.screenHeight * 100 / 600;
        int screenSize = (widthScore < heightScore) ? GameController.screenWidth : GameController.screenHeight;
        int refSize = (widthScore < heightScore) ? 1024 : 600;
        if (screenSize >= refSize) {
            refSize = 0;
            screenSize = 0;
        }
        // Widths of 900 or more always pass 480 and 800, so the computed pair, possibly 0 and 0,
        // applies only below that.
        sprites = SpriteSheet.loadSized("/keyboard", GameController.screenWidth >= 900 ? 480 : screenSize,
                GameController.screenWidth >= 900 ? 800 : refSize, true);
        // Outside the first run and error recovery, start from the current profile's name
        if ((!GameController.hadError && !GameController.firstRun)) {
            playerName = fr.d()[fr.a()];
        } else {
            playerName = CommonUtils.getStringFromProperties("Enter_Name");
        }
    }

    /**
     * Returns true on code 64 outside the first run and on every code 32 path, and false
     * otherwise.
     */
    public boolean handleKey() {
        switch (GameController.pendingInput) {
            // On the first run there is no return here, so code 64 falls through to code 0.
            case 64:
                if (!GameController.firstRun) {
                    if (!GameController.onlineHorizontal) {
                        GameController.playSound("touch");
                    }
                    CommonUtils.collectGarbage();
                    return true;
                }

            case 0:
                highlighted = false;
                GameController.resetPressState();
                break;

            case 16:
                // Key pressed on the on-screen keyboard
                highlighted = true;
                // Cleared so the same press is not applied twice.
                GameController.pendingInput = -1;
                if (GameController.onlineHorizontal == false) {
                    GameController.playSound("touch");
                }
                char key = rows[cursorRow].charAt(cursorCol);
                // Backspace on the prompt text empties it and on an empty name does nothing. It
                // leaves resetOnInput set, so the next typed key still clears the name.
                if (key == '<') { // Backspace
                    if (playerName.equals(CommonUtils.getStringFromProperties("Enter_Name"))) {
                        playerName = "";
                    } else if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                } else {
                    // Example: with resetOnInput true, '_' becomes '^', which clears the prefilled
                    // name and appends nothing. After typing "Bob" it yields "Bob ".
                    if (key == '_') {
                        key = ' '; // Space key
                        if (playerName.length() == 0 || resetOnInput || playerName.equals(CommonUtils.getStringFromProperties("Enter_Name"))) {
                            key = '^'; // No leading space
                        }
                    }
                    // At 20 characters further keys are ignored, but backspace still works.
                    if ((playerName.length() < 20)) {
                        if (resetOnInput) { // First typed key replaces the prefilled name
                            resetOnInput = false;
                            playerName = "";
                        }
                        if (key != '^') {
                            playerName = playerName + key;
                        }
                    }
                }
                GameController.resetPressState();
                break;

            // With hadError set, the name goes to fr.a and the profile is reset. With neither flag
            // set it switches to STATE_RENAME. On the first run without an error the name goes to
            // fr.c. Whenever firstRun is set, the profile is then reset and checkProfileStart
            // runs.
            case 32:
                if (!GameController.onlineHorizontal) {
                    GameController.playSound("touch");
                }
                if (GameController.hadError) {
                    fr.a(playerName);
                    GameController.resetProfile();
                    ProfileStore.instance.score = 0;
                    ProfileStore.instance.g();
                    GameController.hadError = false;
                } else if (!GameController.firstRun) {
                    CommonUtils.collectGarbage();
                    GameController.setState(GameController.STATE_RENAME);
                    return true;

                } else {
                    fr.c(playerName);
                }

                if (GameController.firstRun) {
                    GameController.resetProfile();
                    ProfileStore.instance.score = 0;
                    GameController.firstRun = false;
                    ProfileStore.instance.g();
                    GameController.checkProfileStart();
                }
                CommonUtils.collectGarbage();
                return true;

            default:
                break;
        }
        return false;

    }
}
