/*
 * Runs a timed match-three level on a grid of Cell objects, stored row by row so cell (cx, cy)
 * sits at index columns * cy + cx. startGame reads the level triple from LEVELS, picks an 8x5 or
 * 5x8 grid from the screen shape, refills the grid until a swap can score, and resolves any
 * starting matches. update handles the clock, hints and key input each tick. render draws the
 * board and also advances every animation: the swap rotation (swapStep), the clear, drop and
 * settle sequence (clearTimer), and random gem idles (spawnTimer). The four busy or end flags gate
 * all input, and the remaining score counts down in GameController.panelText until it reaches
 * zero.
 */
import com.herocraft.sdk.android.fq;

class Match3Board {

    /*
     * Three values per level: time limit, number of gem kinds and the score to reach. The fill allows
     * matches, so each score lies above what the cascades of a starting board alone give (fewer than one
     * board in 100000 reaches it); the time allows a move every two seconds or so.
     */
    private static final int[] LEVELS = new int[]{110, 4, 8000, 120, 4, 8500, 145, 5, 4800, 150, 5, 5000, 150, 5, 5200, 135, 6, 3400, 140, 6, 3600, 140, 6, 3800, 100, 7, 2400, 105, 7, 2600};

    /**
     * Frame count past zero after which render ends a running idle animation through resetState;
     * each resetState call redraws it at random between 25 and 40.
     */
    private int idleLimit;

    /**
     * Grid column of the keyboard cursor; moveCursor clamps it and cursorY to the grid, and update
     * selects the cell under them on input 16.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Set by the first direction key, which only reveals the cursor without moving it; cleared by
     * any stylus press or release.
     */
    private boolean cursorShown;

    private Sprite hintSprite;

    /**
     * Countdown ticks left until update picks a new hint cell; resetHintTimer reloads it.
     */
    private int hintTimer;

    /**
     * Index of a cell whose hint animation render spawns once and then resets to -1; -1 means no
     * hint is pending.
     */
    private int hintCell;

    private int screenWidth;

    private int screenHeight;

    /**
     * Size of one grid cell, taken from frame sprite 8 so frame tiles and gems line up with the
     * grid.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * Grid size, either 8 by 5 or 5 by 8 as chosen in startGame; together they give the row-major
     * index columns * cy + cx.
     */
    private int columns;

    private int rows;

    private int gemKinds;

    private SpriteSheet gemSprites;

    private SpriteSheet frameSprites;

    private SpriteSheet effectSprites;

    private SpriteSheet bonusSprites;

    /**
     * Row-major grid; dropCells moves Cell objects between slots, so a slot's object can change
     * during a cascade.
     */
    private Cell[] cells;

    /**
     * Index of the chosen cell, or -1; while it is set and swapTarget is -1 render draws that gem
     * with a wobble.
     */
    private int selected;

    /**
     * Index of the neighbour in a running swap, or -1 when no swap is under way.
     */
    private int swapTarget;

    private int selCol;

    private int selRow;

    /**
     * Swap animation step, -1 when idle; render sets the rotation angle to 30 * swapStep + 30
     * degrees and raises it each frame.
     */
    private int swapStep;

    /**
     * Clear animation frame counter, -1 when idle; resolveBoard sets it to 0 to start the clear,
     * drop and settle sequence in render.
     */
    private int clearTimer;

    /**
     * True when the last resolve matched four or more cells; render then adds a 15 frame shake and
     * uses the bonus effect sheet.
     */
    private boolean bigMatch;

    private boolean noMoves;

    private boolean timeUp;

    private boolean solved;

    /**
     * Off-screen layer holding the frame and every idle gem; cells with idle false are drawn
     * straight to the screen each frame instead.
     */
    private TileScroller buffer;

    /**
     * Idle animation clock: update adds one per tick and render takes one back while the board is
     * busy, so the clock only runs while the board waits for input. Negative values count down to
     * the next idle; at 0 render picks cells for it.
     */
    private int spawnTimer;

    private final int clearColor = 12176096;

    /**
     * Twenty-slot ring of times and scores handed to CommonUtils.countRecentEvents for award 25.
     */
    private long[] timestamps = new long[20];

    private int[] scores = new int[20];

    /**
     * Matched cell count per gem value, indexed by gem; ten slots cover the largest gemKinds in
     * LEVELS, which is 7.
     */
    private int[] colorCounts = new int[10];

    private final int maxKinds = 4;

    /**
     * Walks left from (cx, cy) to the start of the run of equal gems, then right across it. Each
     * cell in the run gets unchecked cleared, and matched set when mark is true. Returns the run
     * length, at least 1. Example: a row A A B with cx = 1 steps back to column 0, then counts
     * columns 0 and 1, and returns 2.
     */
    private int scanRow(int cx, int cy, boolean mark) {
        int start = this.columns * cy + cx;
        byte color = this.cells[start].gem;
        int i = start - 1;
        int ax = cx - 1;
        while (inBounds(ax, cy) && this.cells[i].gem == color) {
            i--;
            ax--;
        }
        // Undoes the last step of the left walk, which went one cell past the run or off the grid.
        int i2 = i + 1;
        int ax2 = ax + 1;
        int len = 0;
        while (true) {
            this.cells[i2].unchecked = false;
            if (mark) {
                this.cells[i2].matched = true;
            }
            i2++;
            ax2++;
            len++;
            if (!inBounds(ax2, cy) || this.cells[i2].gem != color) {
                return len;
            }
        }
    }

    /**
     * Counts the cells in horizontal and vertical runs of three or more, starting a scan only from
     * cells that no earlier scan has visited. With removeAdjacent true, it also marks those runs
     * matched for the clear. A start cell that lies in both a row and a column run is counted
     * once. Example: a row of 3 crossing a column of 4 at the start cell gives 3 + 4 - 1 = 6.
     */
    private int countMatches(boolean removeAdjacent) {
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i].unchecked = true;
        }
        int count = 0;
        int i2 = 0;
        for (int cy = 0; cy < this.rows; cy++) {
            int cx = 0;
            while (cx < this.columns) {
                if (this.cells[i2].unchecked) {
                    int row = scanRow(cx, cy, false);
                    int column = scanColumn(cx, cy, false);
                    if (row >= 3) {
                        count += row;
                    }
                    if (column >= 3) {
                        count += column;
                    }
                    if (row >= 3 && column >= 3) {
                        count--;
                    }
                    // The marking pass is a second scan; the counting scans above run with mark
                    // false.
                    if (removeAdjacent && row >= 3) {
                        scanRow(cx, cy, true);
                    }
                    if (removeAdjacent && column >= 3) {
                        scanColumn(cx, cy, true);
                    }
                }
                cx++;
                i2++;
            }
        }
        return count;
    }

    /**
     * Toggles the selection. When a cell is already selected, this only deselects it and returns,
     * so render calls it twice to move the selection to another cell. A newly selected cell turns
     * non-idle, so it leaves the buffered layer and is drawn live. idleFrames restarts so the
     * wobble in render begins from its first frame.
     */
    private void selectCell(int cx, int cy) {
        GameController.playSound("click_eye");
        if (this.selected >= 0) {
            this.cells[this.selected].idle = true;
            this.selected = -1;
            return;
        }
        this.selected = (this.columns * cy) + cx;
        this.selCol = cx;
        this.selRow = cy;
        this.cells[this.selected].idle = false;
        GameController.idleFrames = 0;
    }

    /**
     * Draws the board frame into the buffer one tile per cell. The inner piece is sprite 8, or 7
     * on the bottom row. The left column adds pieces 0 to 6, the right column replaces the inner
     * piece with pieces 9 to 14, and interior top cells get piece 2. Pieces 15 and 16 are then
     * placed at the vertical middle of the left and right edges.
     */
    private void drawBoardFrame(TileScroller scroller, int originX, int originY) {
        int framew = this.frameSprites.getWidth(8);
        int frameh = this.frameSprites.getHeight(8);
        // Tile positions start half a tile in from the origin, less 1/32 of a tile width sideways
        // and plus 1/6 of a tile height downward, so each drawTo call receives a tile centre.
        int offset = -(framew >> 5);
        int gridy = frameh / 6;
        int startX = offset + (framew >> 1);
        int startY = gridy + (frameh >> 1);
        int py = originY + startY;
        for (int y = 0; y < this.rows; y++) {
            int px = originX + startX;
            for (int x = 0; x < this.columns; x++) {
                int cell = 8;
                if (y == 0 && x != 0 && x != this.columns - 1) {
                    this.frameSprites.drawTo(scroller, 2, px, py, 0, 32);
                }
                if (y == this.rows - 1) {
                    cell = 7;
                }
                if (x == 0) {
                    if (y == 0) {
                        this.frameSprites.drawTo(scroller, 1, px, py, 0, 32);
                        this.frameSprites.drawTo(scroller, 0, px, py, 0, 40);
                        this.frameSprites.drawTo(scroller, 3, px, py, 0, 8);
                    } else if (y == this.rows - 2) {
                        this.frameSprites.drawTo(scroller, 5, px, py, 0, 8);
                    } else if (y == this.rows - 1) {
                        this.frameSprites.drawTo(scroller, 6, px, py, 0, 8);
                    } else {
                        this.frameSprites.drawTo(scroller, 4, px, py, 0, 8);
                    }
                } else if (x == this.columns - 1) {
                    cell = 12;
                    if (y == 0) {
                        this.frameSprites.drawTo(scroller, 9, px, py, 0, 32);
                        this.frameSprites.drawTo(scroller, 10, px, py, 0, 40);
                        cell = 11;
                    }
                    if (y == this.rows - 2) {
                        cell = 13;
                    }
                    if (y == this.rows - 1) {
                        cell = 14;
                    }
                }
                this.frameSprites.drawTo(scroller, cell, px, py, 0, 0);
                px += framew;
            }
            py += frameh;
        }
        // Side pieces 15 and 16 sit at the left and right grid edges, halfway down the grid.
        this.frameSprites.drawTo(scroller, 15, originX + offset, originY + ((this.cellHeight * this.rows) >> 1), 0, 0);
        this.frameSprites.drawTo(scroller, 16, originX + offset + (this.cellWidth * this.columns), originY + ((this.cellHeight * this.rows) >> 1), 0, 0);
    }

    /**
     * Draws idle cells into the scroller at their current x, y plus 4 pixels down. Pass 1 draws
     * gem frame 0 under each cell. Pass 2 draws frame 1 and then the gem picture, frame gem + 5.
     * Any other pass value draws nothing, and non-idle cells are left for render to draw live.
     */
    private void drawCells(TileScroller scroller, int originX, int originY, int pass) {
        int idx = 0;
        for (int cy = 0; cy < this.rows; cy++) {
            int cx = 0;
            while (cx < this.columns) {
                Cell cell = this.cells[idx];
                switch (pass) {
                    case 1:
                        if (cell.idle) {
                            this.gemSprites.drawTo(scroller, 0, originX + cell.x, originY + cell.y + 4, 0, 0);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (cell.idle) {
                            this.gemSprites.drawTo(scroller, 1, originX + cell.x, originY + cell.y + 4, 0, 0);
                            this.gemSprites.drawTo(scroller, cell.gem + 5, originX + cell.x, originY + cell.y + 4, 0, 0);
                            break;
                        } else {
                            break;
                        }
                }
                cx++;
                idx++;
            }
        }
    }

    /**
     * Draws one gem straight to the screen as three layers: frame 0, a card frame chosen by wiggle
     * (1 gives frame 2, 2 gives frame 3, anything else gives frame 1), and the gem frame gem + 5.
     * mouseOffset moves frame 0 right while moving the card and gem up and left by the same
     * amount. cellSprite is passed only to the gem layer's drawFrame call, where render supplies
     * idle-animation frames.
     */
    private void drawGem(fq graphics, byte gemType, int centerX, int centerY, int cellSprite, int wiggle, int mouseOffset) {
        int card;
        switch (wiggle) {
            case 1:
                card = 2;
                break;
            case 2:
                card = 3;
                break;
            default:
                card = 1;
                break;
        }
        this.gemSprites.drawFrame(graphics, 0, centerX + mouseOffset, centerY + 4, 0, 0);
        this.gemSprites.drawFrame(graphics, card, centerX - mouseOffset, (centerY + 4) - mouseOffset, 0, 0);
        this.gemSprites.drawFrame(graphics, gemType + 5, centerX - mouseOffset, (centerY + 4) - mouseOffset, cellSprite, 0);
    }

    /**
     * Vertical form of scanRow: walks up to the top of the run of equal gems, then down across it.
     * It clears unchecked on each run cell, sets matched when mark is true, and returns the run
     * length.
     */
    private int scanColumn(int cx, int cy, boolean mark) {
        int idx = (this.columns * cy) + cx;
        byte color = this.cells[idx].gem;
        int i = idx - this.columns;
        int ay = cy - 1;
        while (inBounds(cx, ay) && this.cells[i].gem == color) {
            i -= this.columns;
            ay--;
        }
        int ay2 = ay + 1;
        int idx2 = i + this.columns;
        int len = 0;
        while (true) {
            this.cells[idx2].unchecked = false;
            if (mark) {
                this.cells[idx2].matched = true;
            }
            ay2++;
            idx2 += this.columns;
            len++;
            if (!inBounds(cx, ay2) || this.cells[idx2].gem != color) {
                return len;
            }
        }
    }

    /**
     * Returns null for coordinates outside the grid.
     */
    private Cell cellAt(int cx, int cy) {
        return !inBounds(cx, cy) ? null : this.cells[(this.columns * cy) + cx];
    }

    /**
     * Schedules the next hint between 14 and 16 countdown ticks ahead and drops any hint not yet
     * shown.
     */
    private void resetHintTimer() {
        this.hintTimer = CommonUtils.randomInRange(14, 16);
        this.hintCell = -1;
    }

    private boolean inBounds(int cx, int cy) {
        return cx >= 0 && cx < this.columns && cy >= 0 && cy < this.rows;
    }

    /**
     * Clears the buffered layer; callers run it after changing any cell's idle flag, since the
     * buffer shows only idle cells.
     */
    private void redrawBuffer() {
        this.buffer.reset();
        this.buffer.render(this.clearColor);
    }

    /**
     * Exchanges only the gem values; Cell objects, positions and flags stay in place, which lets
     * hasMoves try a swap and undo it.
     */
    private void swapCells(int i1, int i2) {
        byte gem = this.cells[i1].gem;
        this.cells[i1].gem = this.cells[i2].gem;
        this.cells[i2].gem = gem;
    }

    /**
     * Ends any idle animation by returning spawning cells to idle, then schedules the next idle 50
     * to 100 frames ahead by setting spawnTimer negative. Callers run this before a swap or at
     * time-up, so no spawning cell is left drawn live.
     */
    private void resetState() {
        for (int i = 0; i < this.cells.length; i++) {
            Cell cell = this.cells[i];
            if (cell.spawning) {
                cell.spawning = false;
                cell.idle = true;
            }
        }
        redrawBuffer();
        this.spawnTimer = -CommonUtils.randomInRange(25 << 1, 50 << 1);
        this.idleLimit = CommonUtils.randomInRange(25, 40);
    }

    /**
     * Key handler for one grid step in direction (dx, dy).
     */
    private void moveCursor(int dx, int dy) {
        // The first key press only shows the cursor, so the player sees where it is before it
        // moves.
        if (!this.cursorShown) {
            this.cursorShown = true;
        } else if (this.selected < 0) {
            this.cursorX += dx;
            this.cursorY += dy;
            this.cursorX = CommonUtils.clamp(this.cursorX, 0, this.columns - 1);
            this.cursorY = CommonUtils.clamp(this.cursorY, 0, this.rows - 1);
        } else {
            boolean busy = true;
            // With a gem selected, a direction key starts a swap with that neighbour, but only
            // while no swap, clear or no-moves state is running.
            if (this.swapStep < 0 && this.clearTimer < 0 && !this.noMoves) {
                busy = false;
            }
            if (!busy) {
                // The swap target is found from the selected cell, not the cursor; the cursor then
                // jumps to the target.
                int nx = this.selCol + dx;
                int ny = this.selRow + dy;
                if (inBounds(nx, ny)) {
                    this.swapTarget = (this.columns * ny) + nx;
                    resetState();
                    this.cells[this.selected].idle = false;
                    this.cells[this.swapTarget].idle = false;
                    this.swapStep = 0;
                    redrawBuffer();
                    this.cursorX = nx;
                    this.cursorY = ny;
                }
            }
        }
    }

    /**
     * Sets each cell's home position relative to the board origin: column times cellWidth and row
     * times cellHeight. Example: with 90-pixel cells, cell (2, 1) homes at (180, 90).
     */
    private void layoutCells() {
        int homeY = 0;
        int idx = 0;
        for (int cy = 0; cy < this.rows; cy++) {
            int homeX = 0;
            for (int cx = 0; cx < this.columns; cx++) {
                Cell cell = this.cells[idx];
                cell.homeX = (short) homeX;
                cell.homeY = (short) homeY;
                homeX += this.cellWidth;
                idx++;
            }
            homeY += this.cellHeight;
        }
    }

    /**
     * Marks all current matches and, if there are any, scores them. The cells' matched flags drive
     * the clear in render, and the return value is the matched count. With no matches it instead
     * checks whether any swap can still score. Runs at level start, after each swap and after each
     * cascade settles, so chains of cascades score one step at a time.
     */
    private int resolveBoard() {
        int matched = countMatches(true);
        if (matched > 0) {
            int maxRun = 0;
            int distinctKinds = 0;
            // Counts matched cells per gem value so the sound can follow the largest single-colour
            // group and the score formula can tell one colour from several.
            for (int i = 0; i < this.colorCounts.length; i++) {
                this.colorCounts[i] = 0;
            }
            for (int i = 0; i < this.cells.length; i++) {
                if (this.cells[i].matched) {
                    this.colorCounts[this.cells[i].gem]++;
                }
            }
            for (int i3 = 0; i3 < this.colorCounts.length; i3++) {
                if (this.colorCounts[i3] != 0) {
                    distinctKinds++;
                }
                if (this.colorCounts[i3] > maxRun) {
                    maxRun = this.colorCounts[i3];
                }
            }
            // Sound follows the largest group of one colour: 3 or less, exactly 4, or 5 and more.
            if (maxRun <= 3) {
                GameController.playSound("mach3");
            } else if (maxRun == 4) {
                GameController.playSound("mach4");
            } else {
                GameController.playSound("mach5");
            }
            // One colour scores 10 * n * (n - 2): 3 cells give 30, 4 give 80, 5 give 150. Several
            // colours score 5 * n * (10 * n - 45) / 10 with integer division: 6 cells give 30 * 15
            // / 10 = 45.
            int score = distinctKinds <= 1 ? (matched * 10) * (matched - 2) : (matched * 5) * ((matched * 10) - 45) / 10;
            GameController.panelText = CommonUtils.offsetPaddedNumber(GameController.panelText, -score, 0);
            resetHintTimer();
            // The score counts down toward zero; on reaching it, the text is clamped to 0 and the
            // level is marked solved just once, which grants award 24 when slotIndex is 9 or more
            // and award 26 when the elapsed level time is within that award's limit.
            if (Integer.parseInt(GameController.panelText) <= 0) {
                GameController.panelText = "0";
                if (!this.solved) {
                    this.solved = true;
                    if (MiniGameMenu.slotIndex >= 9) {
                        GameController.giveAward(24);
                    }
                    if (GameController.levelTime.elapsedMillis() <= GameController.getAwardParam(26) * 1000) {
                        GameController.giveAward(26);
                    }
                }
            }
            GameController.playSound("score");
            // Starts the clear animation in render; matched cells become non-idle so they leave
            // the buffer and are drawn live while they clear.
            this.clearTimer = 0;
            this.bigMatch = matched >= 4;
            for (int i4 = 0; i4 < this.cells.length; i4++) {
                this.cells[i4].idle = !this.cells[i4].matched;
            }
            redrawBuffer();
        } else {
            this.bigMatch = false;
            // With no match left, hasMoves also refreshes the hintable flags; idleFrames restarts
            // to time the no-moves banner in render.
            this.noMoves = !hasMoves();
            if (this.noMoves) {
                GameController.idleFrames = 0;
            }
        }
        GameController.traceEvent("recalcField " + matched);
        // Award 25 is granted when countRecentEvents, given this match count and a window of award
        // 25's second parameter in seconds, reaches award 25's first parameter.
        if (matched > 0 && CommonUtils.countRecentEvents(this.timestamps, this.scores, GameController.getAwardParam2(25) * 1000, matched) >= GameController.getAwardParam(25)) {
            GameController.giveAward(25);
        }
        return matched;
    }

    /* Tries every vertical and horizontal neighbour swap and flags cells that would form a match. */
    private boolean hasMoves() {
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i].hintable = false;
        }
        // upper and lower walk side by side one row apart, so each vertical pair (i, i + columns)
        // is tried once across rows - 1 rows.
        int lower = this.columns;
        int upper = 0;
        boolean found = false;
        for (int cy = 0; cy < this.rows - 1; cy++) {
            int cx = 0;
            while (cx < this.columns) {
                swapCells(upper, lower);
                int resolve = countMatches(false);
                swapCells(upper, lower);
                // Either cell of a scoring pair can start the move, so a coin flip picks which one
                // is flagged for the hint.
                if (resolve >= 3) {
                    if ((CommonUtils.nextPositive() & 1) == 0) {
                        this.cells[upper].hintable = true;
                        found = true;
                    } else {
                        this.cells[lower].hintable = true;
                        found = true;
                    }
                }
                cx++;
                upper++;
                lower++;
            }
        }
        int start = 0;
        int end = 1;
        for (int cy2 = 0; cy2 < this.rows; cy2++) {
            int cx2 = 0;
            while (cx2 < this.columns - 1) {
                swapCells(start, end);
                int resolve2 = countMatches(false);
                swapCells(start, end);
                if (resolve2 >= 3) {
                    if ((CommonUtils.nextPositive() & 1) == 0) {
                        this.cells[start].hintable = true;
                        found = true;
                    } else {
                        this.cells[end].hintable = true;
                        found = true;
                    }
                }
                cx2++;
                start++;
                end++;
            }
            // Skips the last cell of each row so a horizontal pair never spans two rows.
            start++;
            end++;
        }
        return found;
    }

    /**
     * Moves the matched gaps in each column to the top. Scanning bottom-up, each unmatched Cell
     * object moves down by the number of gaps below it, and each gap object moves up. Each moved
     * pair also swaps homes, so every object keeps its drawn x, y and eases to its new home. The
     * gap objects left at the top get random gems and start as many rows above the grid top as the
     * column has gaps, then fall in.
     */
    private void dropCells() {
        for (int x = 0; x < this.columns; x++) {
            int droppable = 0;
            for (int y = this.rows - 1; y >= 0; y--) {
                int index = (this.columns * y) + x;
                Cell now = this.cells[index];
                // droppable is the count of matched cells found so far below this row in the
                // column, which is the distance the next unmatched cell has to fall.
                if (now.matched) {
                    droppable++;
                } else if (droppable != 0) {
                    // fi is the lowest gap; swapping with it carries the gap object one step up
                    // each time, so later cells above find it again at the same distance.
                    int fi = (this.columns * droppable) + index;
                    Cell was = this.cells[fi];
                    this.cells[index] = was;
                    this.cells[fi] = now;
                    was.idle = false;
                    now.idle = false;
                    // matched is reused as a move-to-home flag: render's settle loop eases only
                    // matched cells and clears every flag once all have arrived.
                    now.matched = true;
                    now.matched = true;
                    was.moving = true;
                    now.moving = true;
                    short hx = now.homeX;
                    now.homeX = was.homeX;
                    was.homeX = hx;
                    short hy = now.homeY;
                    now.homeY = was.homeY;
                    was.homeY = hy;
                }
            }
            // The top droppable slots now hold gap objects. Example: one gap in a 5-row column
            // leaves a single object at row 0, given a new gem and placed one cellHeight above its
            // home.
            for (int y2 = droppable - 1; y2 >= 0; y2--) {
                int index2 = (this.columns * y2) + x;
                Cell now2 = this.cells[index2];
                now2.gem = (byte) CommonUtils.randomInRange(0, this.gemKinds);
                now2.x = now2.homeX;
                now2.y = (short) (now2.homeY - (this.cellHeight * droppable));
            }
        }
    }

    /**
     * Recovers from a board with no moves by clearing every cell at once. Every cell is marked
     * matched and non-idle, and the clear restarts, so the whole board drops out and refills. The
     * refilled board is checked again by resolveBoard once it settles.
     */
    private void reshuffle() {
        resetState();
        for (int i = 0; i < this.cells.length; i++) {
            Cell cell = this.cells[i];
            cell.matched = true;
            cell.idle = false;
        }
        this.clearTimer = 0;
        this.noMoves = false;
        redrawBuffer();
        GameController.resetPressState();
    }

    /**
     * Sets up the level in slot MiniGameMenu.slotIndex, reading three LEVELS entries from index
     * slotIndex * 3. The countdown is set to minus the time limit in milliseconds, so its elapsed
     * time passes zero when time runs out, which update checks. panelText starts at the score to
     * reach.
     */
    void startGame() {
        int startIndex = MiniGameMenu.slotIndex * 3;
        GameController.countdown.reset(-LEVELS[startIndex] * 1000);
        GameController.levelTime.reset(0);
        this.gemKinds = LEVELS[startIndex + 1];
        GameController.panelText = Integer.toString(LEVELS[startIndex + 2]);
        int width = GameController.screenWidth;
        int fitSize = GameController.screenHeight - 40;
        // Compares screen width against a 1280 reference and height less 40 against an 800
        // reference; the tighter one picks the grid and the size passed to the sprite loaders.
        // Example: 720 by 1280 gives 56 against 155, so the grid is 5 by 8 and sprites are sized
        // for 1240 against 800.
        int landRatio = (width * 100) / 1280;
        int portRatio = (fitSize * 100) / 800;
        this.columns = 8;
        this.rows = 5;
        int baseSize;
        if (landRatio < portRatio) {
            this.columns = 5;
            this.rows = 8;
            baseSize = 800;
        } else {
            baseSize = 1280;
            fitSize = width;
        }
        this.screenWidth = Main.view.getWidth();
        this.screenHeight = Main.view.getHeight();
        this.gemSprites = SpriteSheet.loadSized("/match3", fitSize, baseSize, false);
        this.frameSprites = SpriteSheet.loadSized("/match3frame", fitSize, baseSize, false);
        this.effectSprites = SpriteSheet.loadSized("/match3fx", fitSize, baseSize, false);
        this.bonusSprites = SpriteSheet.loadFull("/match3bonus", new ColorTint(64, 256, 0, 240, 0, 240, 256, 0), true, fitSize, baseSize, false);
        this.hintSprite = new Sprite();
        this.hintSprite.load(this.gemSprites.getFrame(4, 0), 16777215, false);
        resetHintTimer();
        GameController.initSprites();
        this.cellWidth = this.frameSprites.getWidth(8);
        this.cellHeight = this.frameSprites.getHeight(8);
        this.buffer = new TileScroller(GameController.screenWidth, GameController.screenHeight);
        redrawBuffer();
        this.cells = new Cell[(this.columns * this.rows)];
        this.swapTarget = -1;
        this.selected = -1;
        // Refills the whole grid with random gems until hasMoves finds a scoring swap; this also
        // leaves the hintable flags set for the first hints.
        do {
            for (int i = 0; i < this.cells.length; i++) {
                Cell cell = new Cell();
                cell.gem = (byte) CommonUtils.randomInRange(0, this.gemKinds);
                cell.idle = true;
                this.cells[i] = cell;
            }
        } while (!hasMoves());
        // Homes must be laid out before x, y are copied from them, so every gem starts resting in
        // its cell.
        layoutCells();
        for (int i2 = 0; i2 < this.cells.length; i2++) {
            Cell cell = this.cells[i2];
            cell.x = cell.homeX;
            cell.y = cell.homeY;
        }
        // Both set to -1 so the board starts idle and accepts input.
        this.clearTimer = -1;
        this.swapStep = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.solved = false;
        this.timeUp = false;
        this.noMoves = false;
        resetState();
        // Resolves any matches in the random start fill, which then clear, score and cascade as in
        // play.
        resolveBoard();
        Main.trackPage("/minigames/match3/" + MiniGameMenu.slotIndex);
    }

    /**
     * Draws one frame and advances every animation, so the swap, clear and idle sequences run at
     * render rate. Stylus input is taken here only while the board is idle and the game is still
     * on. The board is centred on screen.
     */
    void render(fq graphics) {
        boolean stylusLocked = true;
        graphics.a(this.clearColor);
        graphics.c(0, 0, this.screenWidth, this.screenHeight);
        int originX = (this.screenWidth - (this.cellWidth * this.columns)) >> 1;
        int originY = (this.screenHeight - (this.cellHeight * this.rows)) >> 1;
        // stylusLocked stays true while a swap, clear or end state is running, which blocks stylus
        // input below.
        if (this.swapStep < 0 && this.clearTimer < 0 && !this.noMoves && !this.timeUp && !this.solved) {
            stylusLocked = false;
        }
        if (stylusLocked) {
            // Cancels the increment in update so the idle clock holds while the board is busy.
            this.spawnTimer--;
        }
        if (!stylusLocked && InputHandler.stylusPressed) {
            this.cursorShown = false;
            int col = (InputHandler.stylusX - originX) / this.cellWidth;
            int row = (InputHandler.stylusY - originY) / this.cellHeight;
            // The explicit origin test is needed because integer division rounds toward zero, so a
            // point up to one cell left of or above the board would give column or row 0.
            if (!(InputHandler.stylusX < originX || InputHandler.stylusY < originY || col < 0 || col >= this.columns || row < 0 || row >= this.rows)) {
                int pressed = (this.columns * row) + col;
                if (this.selected < 0) {
                    selectCell(col, row);
                } else if ((pressed == this.selected - 1 || pressed == this.selected + 1) && row == this.selRow || pressed == this.selected - this.columns || pressed == this.selected + this.columns) {
                    resetState();
                    this.swapTarget = pressed;
                    this.cells[this.selected].idle = false;
                    this.cells[this.swapTarget].idle = false;
                    this.swapStep = 0;
                } else if (pressed == this.selected) {
                    this.cells[this.selected].idle = true;
                    this.selected = -1;
                } else {
                    // The first call deselects and the second selects the pressed cell.
                    selectCell(col, row);
                    selectCell(col, row);
                }
                redrawBuffer();
            }
            stylusLocked = true;
        }
        // On release, a drag from the selected gem longer than half a cell width starts a swap in
        // that direction; horizontal movement is checked before vertical.
        if (!stylusLocked && InputHandler.stylusReleased && this.selected >= 0) {
            this.cursorShown = false;
            int dx = InputHandler.lastX - InputHandler.stylusX;
            int dy = InputHandler.lastY - InputHandler.stylusY;
            int threshold = this.cellWidth >> 1;
            // A short drag or a tap ends the drag without swapping and puts the selected cell back
            // into the buffer.
            if (Math.abs(dx) <= threshold && Math.abs(dy) <= threshold) {
                this.cells[this.selected].idle = true;
                redrawBuffer();
            } else {
                int nx = this.selCol;
                int ny = this.selRow;
                if (dx > threshold) {
                    nx++;
                } else if (dx < (-threshold)) {
                    nx--;
                } else if (dy > threshold) {
                    ny++;
                } else if (dy < (-threshold)) {
                    ny--;
                }
                if (inBounds(nx, ny)) {
                    resetState();
                    this.swapTarget = (ny * this.columns) + nx;
                    this.cells[this.selected].idle = false;
                    this.cells[this.swapTarget].idle = false;
                    this.swapStep = 0;
                    redrawBuffer();
                }
            }
        }
        // The idle clock has reached zero: one to four random grid cells, possibly the same one
        // twice, start an idle animation and are drawn live.
        if (this.spawnTimer == 0) {
            int count = CommonUtils.randomInRange(1, 5);
            while (count-- > 0) {
                Cell cell = cellAt(CommonUtils.randomInRange(0, this.columns), CommonUtils.randomInRange(0, this.rows));
                cell.spawning = true;
                cell.idle = false;
            }
            redrawBuffer();
        }
        // The buffer gets the frame first, then the gems' lower layers, then their upper layers;
        // drawAll then copies it to the screen before the live layers below.
        drawCells(this.buffer, originX, originY, 0);
        drawBoardFrame(this.buffer, originX, originY);
        drawCells(this.buffer, originX, originY, 1);
        drawCells(this.buffer, originX, originY, 2);
        this.buffer.drawAll(graphics, 0, 0);
        // Idle animation frames are staggered: the first spawning cell in grid order waits 30
        // frames, the next 10, later ones none. Example: at spawnTimer 30 they show frames 0, 10
        // and 20 after halving.
        if (this.spawnTimer >= 0) {
            int gap = 15 << 1;
            for (int i = 0; i < this.cells.length; i++) {
                Cell cell2 = this.cells[i];
                if (cell2.spawning) {
                    int frame = this.spawnTimer - gap;
                    if (frame < 0) {
                        frame = 0;
                    }
                    gap -= 20;
                    drawGem(graphics, cell2.gem, originX + cell2.x, originY + cell2.y, frame >> 1, 0, 0);
                }
            }
            // The idle animation ends once the clock passes idleLimit, and resetState schedules
            // the next one.
            if (this.spawnTimer > this.idleLimit) {
                resetState();
            }
            GameController.resetPressState();
        }
        // Clear sequence. For a big match there are first 15 frames of jitter, then one effect
        // frame per tick. At afterTimer the cells drop, and after that the matched cells ease
        // home. Example: an 8-frame effect with bigMatch jitters on frames 1 to 14, shows effect
        // frames 0 to 7 on clear frames 15 to 22, and drops at 22.
        if (this.clearTimer >= 0) {
            this.clearTimer++;
            int animateTimer = this.bigMatch ? 15 : 0;
            int afterTimer = this.effectSprites.getFrameCount(0) + animateTimer - 1;
            for (int i2 = 0; i2 < this.cells.length; i2++) {
                Cell cell3 = this.cells[i2];
                if (cell3.matched) {
                    int removeX = 0;
                    int removeY = 0;
                    if (this.clearTimer < animateTimer) {
                        removeX = CommonUtils.randomInRange(-1, 2);
                        removeY = CommonUtils.randomInRange(-1, 2);
                    }
                    // Before the effect starts and after the drop the gem itself is drawn; in
                    // between the effect replaces it.
                    if (this.clearTimer < animateTimer || this.clearTimer > afterTimer) {
                        drawGem(graphics, cell3.gem, removeX + originX + cell3.x, originY + cell3.y + removeY, 0, 0, 0);
                    } else {
                        (this.bigMatch ? this.bonusSprites : this.effectSprites).drawFrame(graphics, 0, originX + cell3.x, originY + cell3.y + 4, this.clearTimer - animateTimer, 0);
                    }
                }
            }
            // The drop runs on the last effect frame, so the next frame already shows the shifted
            // gems.
            if (this.clearTimer == afterTimer) {
                dropCells();
                redrawBuffer();
                for (int i3 = 0; i3 < this.cells.length; i3++) {
                    this.cells[i3].moving = false;
                }
            }
            boolean unstable = false;
            // Each matched cell moves toward its home by up to 48 pixels per frame via
            // easeTowards. Once a frame passes with every matched cell already at home, all cells
            // turn idle and resolveBoard checks for cascades.
            if (this.clearTimer > afterTimer) {
                for (int i4 = 0; i4 < this.cells.length; i4++) {
                    Cell cell4 = this.cells[i4];
                    if (cell4.matched) {
                        if (cell4.x != cell4.homeX || cell4.y != cell4.homeY) {
                            unstable = true;
                        }
                        cell4.x = (short) CommonUtils.easeTowards(cell4.x, cell4.homeX, 48);
                        cell4.y = (short) CommonUtils.easeTowards(cell4.y, cell4.homeY, 48);
                    }
                }
                if (!unstable) {
                    for (int i5 = 0; i5 < this.cells.length; i5++) {
                        this.cells[i5].idle = true;
                        this.cells[i5].matched = false;
                    }
                    redrawBuffer();
                    this.clearTimer = -1;
                    resolveBoard();
                }
            }
            GameController.resetPressState();
        }
        if (this.selected >= 0) {
            // A selection with no swap shows the chosen gem lifted by a small ping-pong offset
            // that follows idleFrames.
            if (this.swapTarget < 0) {
                Cell now = this.cells[this.selected];
                drawGem(graphics, now.gem, originX + now.x, originY + now.y, 0, 0, CommonUtils.pingPong(GameController.idleFrames >> 1, 2));
                GameController.resetPressState();
            } else {
                Cell selCell = this.cells[this.selected];
                Cell otherCell = this.cells[this.swapTarget];
                // Both gems rotate about their midpoint. The rotation uses fixed-point sine and
                // cosine shifted down 16 bits, so a half turn lands each gem on the other's spot.
                int centerX = (selCell.x + otherCell.x) >> 1;
                int centerY = (selCell.y + otherCell.y) >> 1;
                int rx1 = selCell.x - centerX;
                int ry1 = selCell.y - centerY;
                int rx2 = otherCell.x - centerX;
                int ry2 = otherCell.y - centerY;
                int angle = (this.swapStep * 30) + 30;
                int sin = CommonUtils.sine(angle);
                int cos = CommonUtils.cosine(angle);
                int dx1 = ((rx1 * cos) - (ry1 * sin)) >> 16;
                int dy1 = ((rx1 * sin) + (ry1 * cos)) >> 16;
                int dx2 = ((rx2 * cos) - (ry2 * sin)) >> 16;
                int dy2 = ((rx2 * sin) + (ry2 * cos)) >> 16;
                // Index difference 1 marks a horizontal pair; from step 3 on the card frame
                // differs for horizontal and vertical swaps.
                int cellSprite = Math.abs(this.selected - this.swapTarget) == 1 ? 2 : 1;
                drawGem(graphics, selCell.gem, originX + centerX + dx1, originY + centerY + dy1, 0, this.swapStep > 2 ? cellSprite : 0, 1 << 0);
                drawGem(graphics, otherCell.gem, originX + centerX + dx2, originY + centerY + dy2, 0, this.swapStep > 2 ? cellSprite : 0, 1 << 0);
                GameController.resetPressState();
                this.swapStep++;
                // At 150 degrees the gem values are swapped for real and the board is resolved. A
                // scoring swap ends the rotation at once, since the gems already sit in their new
                // cells. A failed swap swaps the values back and keeps turning until 330 degrees,
                // so the gems visibly return.
                if (angle >= 180 - 30) {
                    if (angle < 180) {
                        byte temp = selCell.gem;
                        selCell.gem = otherCell.gem;
                        otherCell.gem = temp;
                        otherCell.moving = true;
                        selCell.moving = true;
                        int matched = resolveBoard();
                        // resolveBoard judged the board with the pair still swapped, so its
                        // no-moves result is dropped here.
                        this.noMoves = false;
                        if (matched <= 0) {
                            GameController.playSound("missmach");
                            byte temp2 = selCell.gem;
                            selCell.gem = otherCell.gem;
                            otherCell.gem = temp2;
                        } else {
                            this.swapStep = -1;
                            this.swapTarget = -1;
                            this.selected = -1;
                        }
                    } else if (angle >= 360 - 30) {
                        otherCell.moving = false;
                        selCell.moving = false;
                        this.swapStep = -1;
                        this.swapTarget = -1;
                        this.selected = -1;
                        otherCell.idle = true;
                        selCell.idle = true;
                        redrawBuffer();
                    }
                }
            }
        }
        // The keyboard cursor frame outlines the cursor cell.
        if (this.cursorShown) {
            GameController.drawFrame(graphics, originX + (this.cursorX * this.cellWidth), originY + (this.cursorY * this.cellHeight), this.cellWidth, this.cellHeight, 5);
        }
        GameController.drawTopBar(graphics, true);
        // Each end state shows its banner; a stylus release sets pendingAction to 16.
        if (this.solved) {
            if (InputHandler.stylusReleased) {
                GameController.pendingAction = 16;
            }
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("solved"));
        } else if (this.timeUp) {
            if (InputHandler.stylusReleased) {
                GameController.pendingAction = 16;
            }
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("timeOver"));
        } else if (this.noMoves) {
            if (InputHandler.stylusReleased) {
                GameController.pendingAction = 16;
            }
            int offX = CommonUtils.nextPositive() & 1;
            int offY = CommonUtils.nextPositive() & 1;
            // After 60 idle frames the no-moves banner slides left by 2 to the power of idleFrames
            // - 60 pixels (32 at frame 65). At frame 70 pendingAction is set to 16 if nothing else
            // is pending.
            if (GameController.idleFrames > 60) {
                offX -= 1 << (GameController.idleFrames - 60);
            }
            if (GameController.idleFrames == 70 && GameController.pendingAction == 0) {
                GameController.pendingAction = 16;
            }
            graphics.a(offX, offY);
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("noMoves"));
            graphics.a(-offX, -offY);
            GameController.resetPressState();
        }
        // The hint animation is spawned once, centred on the cell's gem and lowered by 1/18 of the
        // gem height.
        if (this.hintCell >= 0) {
            Sprite pop = this.hintSprite;
            int driftX = this.cells[this.hintCell].homeX + originX;
            int driftY = this.cells[this.hintCell].homeY + originY;
            EffectPool.spawnAnimation(5, pop.pixels, ((this.gemSprites.getWidth(1) - pop.width) >> 1) + driftX, ((this.gemSprites.getHeight(1) - pop.height) >> 1) + driftY + (this.gemSprites.getHeight(1) / 18), pop.width, pop.height, 0, 0, 7);
            this.hintCell = -1;
        }
    }

    /**
     * Per-tick logic: advances the idle clock, the level timer and hints, and maps pendingInput
     * codes to actions. Codes 1, 2, 4 and 8 move up, down, left and right, 16 selects at the
     * cursor, and 64 opens the menu. Once the level is solved or out of time, input after 15 idle
     * frames calls advanceSequence.
     */
    void update() {
        this.spawnTimer++;
        if (this.spawnTimer == 0) {
            GameController.resetPressState();
        }
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            GameController.advanceSequence();
        } else if (!this.timeUp && !this.solved) {
            // While no moves remain, input after 15 idle frames reshuffles the board; the clock
            // and other keys are not processed meanwhile.
            if (this.noMoves) {
                if (GameController.pendingInput != 0 && GameController.idleFrames > 15) {
                    reshuffle();
                }
            } else {
                if (GameController.countdown.tickNow()) {
                    GameController.countdown.toString();
                    GameController.resetPressState();
                    // The hint timer counts countdown ticks, not frames.
                    if (--this.hintTimer <= 0) {
                        resetHintTimer();
                        // pick a random cell that can start a match, giving up after 200 tries
                        int attempts = 200;
                        while (attempts-- > 0) {
                            int candidate = CommonUtils.randomInRange(0, this.cells.length);
                            if (this.cells[candidate].hintable) {
                                this.hintCell = candidate;
                                break;
                            }
                        }
                    }
                    // The countdown started at minus the time limit, so a positive elapsed time
                    // means time is up.
                    if (GameController.countdown.elapsedMillis() > 0 && !this.timeUp) {
                        this.timeUp = true;
                        GameController.idleFrames = 0;
                        // the board stops: a gem left selected or an idle animation frozen would drop every tap
                        if (this.selected >= 0 && this.swapTarget < 0) {
                            this.cells[this.selected].idle = true;
                            this.selected = -1;
                        }
                        resetState();
                    }
                }
                GameController.levelTime.tickNow();
                switch (GameController.pendingInput) {
                    case 1:
                        moveCursor(0, -1);
                        return;
                    case 2:
                        moveCursor(0, 1);
                        return;
                    case 4:
                        moveCursor(-1, 0);
                        return;
                    case 8:
                        moveCursor(1, 0);
                        return;
                    case 16:
                        selectCell(this.cursorX, this.cursorY);
                        this.cursorShown = true;
                        return;
                    case 64:
                        GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
                        return;
                    default:
                        return;
                }
            }
        } else if (GameController.pendingInput != 0 && GameController.idleFrames > 15) {
            GameController.advanceSequence();
        }
    }
}
