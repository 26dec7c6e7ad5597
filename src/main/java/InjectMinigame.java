/*
 * Runs a two-phase mini-game. In the lane phase, rows of items scroll down three lanes and the
 * player grabs items whose lane matches, counting a score down to zero before a timer runs out. In
 * the aiming phase, a wandering target is stabbed and scored by its distance from the needle
 * position. update() and draw() each switch on started: the lane phase goes through updateTick,
 * drawFrame and drawRows, and the aiming phase through updateStage and drawPlaying. init() must
 * run first, because it reads the level parameters, loads the lane sprites and calls resetGame(),
 * which builds the grid.
 */
import com.herocraft.sdk.android.fq;

class InjectMinigame {
    /**
     * Left edge of the three-lane board in the lane phase; drawPlaying reuses it as the left edge
     * of the background sprite.
     */
    int boardX;
    int boardY;
    /**
     * Width of one lane, set by resetGame to a third of the width of lane frame 0.
     */
    int cellSize;
    /**
     * Amount added to both scroll offsets per tick, in 1/256 pixel; init scales the table value
     * through scaleToWidth.
     */
    private int scrollSpeed;
    /**
     * viewWidth and viewHeight form the ratio used by scaleToWidth and scaleToHeight; init always
     * sets viewHeight to 800.
     */
    private int viewWidth;
    private int viewHeight;
    private int timeLimit;
    private int startScore;
    /**
     * Static, so once startGame sets it for the large background it stays set for later games;
     * drawPlaying then centres that sprite instead of a 480 by 800 area.
     */
    static boolean wideLayout;
    /**
     * Size of the roll band just above voidThreshold that yields an item matching its own lane;
     * see pickLane.
     */
    private int voidRange = 25;
    /**
     * Rolls from 0 to 255 below this value leave a cell empty; init derives it from the fill
     * percentage.
     */
    private int voidThreshold;
    /**
     * One flag per lane, raised by a key in updateTick or a touch in drawFrame and cleared at the
     * end of drawFrame, so a grab lasts a single frame.
     */
    private boolean[] grabbed = new boolean[3];
    private boolean timedOut;
    private boolean cleared;
    private boolean started;
    private SpriteSheet laneSprites;
    private RoadMap grid;
    /**
     * Row offset in 1/256 pixel; updateTick pulls it back by one row height whenever it reaches
     * zero, and drawRows shifts every row down by rowScroll >> 8.
     */
    private int rowScroll;
    /**
     * Same scheme as rowScroll, but for the background tile height.
     */
    private int backgroundScroll;
    /**
     * Count of consecutive right grabs; a wrong grab sets it back to 0.
     */
    private int streak;
    /**
     * Phase input for the target's sine-wave wander; it grows only while no message is shown.
     */
    private int wanderTime;
    /**
     * -1 while aiming, 0 on the stab, then counts frames upward; drawPlaying scores the stab once
     * it passes 10.
     */
    private int stage;
    private int attempts;
    /**
     * Grid row drawn first; decremented each time a full row scrolls in.
     */
    private int topRow;
    private int rowCount;
    private String message;
    private String subMessage;
    private SpriteSheet backgroundSprite;
    /**
     * Ticks to wait after a win or time-out before updateTick reads input again.
     */
    private int timer;
    // Four values per level: time limit, fill percentage, scroll speed, starting score
    static final int[] LEVEL_PARAMS = new int[]{
        60, 55, 1300, 1000, 80, 60, 1300, 2500, 80, 60, 
        1300, 3200, 90, 65, 1300, 4700, 95, 70, 1300, 6000, 
        100, 75, 1300, 8200, 100, 80, 1500, 12600, 110, 80, 
        1800, 17900, 120, 85, 2000, 23800, 120, 85, 2000, 25000
    };

    /**
     * Scales a value from the 800-unit design height to viewWidth; for example, 64 with viewWidth
     * 480 gives 480*64/800 = 38.
     */
    private int scaleToWidth(final int value) {
        return this.viewWidth * value / this.viewHeight;
    }

    // Mode 0 draws the background, 1 the rows, 2 the lane items; 3 and 4 check grabs for right and wrong items
    private boolean drawRows(final fq graphics, final int mode) {
        final int halfCell = this.cellSize >> 1;
        final int rowHeight = this.laneSprites.getHeight(0);
        // The grab zone is one row high and centred on boardY.
        final int zoneTop = this.boardY - (rowHeight >> 1);
        final int zoneBottom = zoneTop + rowHeight;
        // Half the height of item frame 4, used to let an item count as in the zone slightly
        // before its row reaches zoneTop.
        final int margin = this.laneSprites.getHeight(4) >> 1;
        boolean hit = false;
        int row = this.topRow;
        if (mode == 0) {
            final int tileHeight = this.laneSprites.getHeight(1);
            final int tileWidth = this.laneSprites.getWidth(1);
            // Starting one tile above the offset (backgroundScroll >> 8 is negative) keeps the screen
            // covered while the pattern slides down.
            for (int y = (this.backgroundScroll >> 8) - tileHeight; y < GameController.screenHeight; y += tileHeight) {
                for (int x = 0; x < GameController.screenWidth; x += tileWidth) {
                    this.laneSprites.drawFrame(graphics, 1, x, y, 0, 0);
                }
            }
        }
        else {
            // Rows start one row above the scroll offset, so the board stays filled while rows
            // slide down; row follows y so each drawn row reads its own grid row.
            for (int y = (this.rowScroll >> 8) - rowHeight; y < GameController.screenHeight; y += rowHeight, ++row) {
                if (mode == 1) {
                    this.laneSprites.drawFrame(graphics, 0, this.boardX, y, 0, 0);
                }
                else {
                    int x = this.boardX + halfCell;
                    for (int lane = 0; lane < 3; ++lane, x += this.cellSize) {
                        final byte item = this.grid.get(lane, row);
                        // Negative entries are empty cells, as returned by pickLane.
                        if (item < 0) {
                            continue;
                        }
                        // Columns 3 to 5 hold each lane's state: 0 untouched, 1 grabbed right, 2
                        // grabbed wrong, 3 a matching item that passed the zone.
                        final byte state = this.grid.get(lane + 3, row);
                        final boolean inZone = y >= zoneTop - margin && y < zoneBottom;
                        final boolean passed = y >= zoneBottom;
                        // Grabbed-right items use frames 7 onward and all others frames 4 onward,
                        // offset by the item's lane value.
                        final int frameBase = (state == 1) ? 7 : 4;
                        final int frame = item + frameBase;
                        // Wrongly grabbed items jitter by 0 to 3 pixels each frame.
                        final int shake = (state == 2) ? (CommonUtils.nextPositive() & 0x3) : 0;
                        if (mode != 2) {
                            // Only untouched items inside the zone react to a grab, so one item
                            // can't be scored twice.
                            if (this.grabbed[lane] && inZone && state == 0) {
                                if (mode == 3) {
                                    if (item == lane) {
                                        switch (CommonUtils.nextPositive() % 3 + 1) {
                                            case 1: {
                                                GameController.playSound("grab_right_1");
                                                break;
                                            }
                                            case 2: {
                                                GameController.playSound("grab_right_2");
                                                break;
                                            }
                                            case 3: {
                                                GameController.playSound("grab_right_3");
                                                break;
                                            }
                                        }
                                        this.grid.set(lane + 3, row, (byte)1);
                                        ++this.streak;
                                        // Points grow with the streak and cap at 5; the first
                                        // right grab gives 110 and the fifth and later give 150.
                                        final int points = Math.min(this.streak, 5) * 10 + 100;
                                        // The panel score counts down; updateTick treats reaching
                                        // zero or below as the win.
                                        GameController.panelText = CommonUtils.offsetPaddedNumber(GameController.panelText, -points, 0);
                                        final String text = "" + points;
                                        EffectPool.spawnOverlay(9, x - (GameController.fontScore.stringWidth(text) >> 1), y, 0, 0, 25, null, 0, text, null);
                                        hit = true;
                                    }
                                }
                                else if (mode == 4 && item != lane) {
                                    hit = true;
                                    switch (CommonUtils.nextPositive() % 3 + 1) {
                                        case 1: {
                                            GameController.playSound("grab_wrong_1");
                                            break;
                                        }
                                        case 2: {
                                            GameController.playSound("grab_wrong_2");
                                            break;
                                        }
                                        case 3: {
                                            GameController.playSound("grab_wrong_3");
                                            break;
                                        }
                                    }
                                    this.grid.set(lane + 3, row, (byte)2);
                                    this.streak = 0;
                                }
                            }
                            // Matching items that leave the zone untouched are marked 3; this
                            // check only runs in modes 3 and 4, so only on frames with a grab.
                            if (item == lane && passed && state == 0) {
                                this.grid.set(lane + 3, row, (byte)3);
                            }
                        }
                        else {
                            // Items are drawn near the bottom of their row, 10 pixels above its
                            // lower edge.
                            this.laneSprites.drawFrame(graphics, frame, x + shake, y + rowHeight - 10, 0, 1);
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Inverse of scaleToWidth: maps a length in view pixels back to 800-unit design scale.
     */
    private int scaleToHeight(final int value) {
        return this.viewHeight * value / this.viewWidth;
    }

    private void drawFrame(final fq g) {
        g.a(9346741);
        g.c(0, 0, GameController.screenWidth, GameController.screenHeight);
        // A touch on the board becomes a grab for the lane under the touch point; the bounds check
        // keeps lane inside the grabbed array.
        if (InputHandler.stylusPressed && SpriteSheet.inBounds(this.boardX, this.boardY, this.cellSize + this.cellSize + this.cellSize, GameController.screenHeight)) {
            final int lane = (InputHandler.lastX - this.boardX) / this.cellSize;
            if (lane >= 0 && lane < this.grabbed.length) {
                this.grabbed[lane] = true;
            }
        }
        this.drawRows(g, 0);
        // Drawing order is background, then rows, then items, so items appear on top of the rows.
        this.drawRows(g, 1);
        this.drawRows(g, 2);
        // Right grabs are checked first, and wrong grabs only if no lane made a right grab this
        // frame; modes 3 and 4 draw nothing, so null graphics is passed.
        if (this.grabbed[0] || this.grabbed[1] || this.grabbed[2]) {
            if (!this.drawRows(null, 3)) {
                this.drawRows(null, 4);
            }
        }
        for (int x = 0; x < GameController.screenWidth; x += this.laneSprites.getWidth(3)) {
            this.laneSprites.drawFrame(g, 3, x, GameController.screenHeight, 0, 32);
        }
        this.laneSprites.drawFrame(g, 2, GameController.centerX, GameController.screenHeight, 0, 33);
        if (this.message != null) {
            GameController.drawCenteredText(g, this.message);
            GameController.drawCenteredText(g, this.subMessage);
            // Once a win or time-out message shows, a touch queues action 16.
            if (GameController.touchConsumed) {
                GameController.pendingAction = 16;
            }
        }
        // Clearing every flag here limits a grab to the frame in which it was made.
        for (int i = 0; i < this.grabbed.length; ++i) {
            this.grabbed[i] = false;
        }
        GameController.resetPressState();
    }

    private void resetGame() {
        // The board sits just above the bottom strip of frame 3 and is centred horizontally.
        this.boardY = GameController.screenHeight - this.laneSprites.getHeight(3);
        this.boardX = GameController.screenWidth - this.laneSprites.getWidth(0) >> 1;
        this.cellSize = this.laneSprites.getWidth(0) / 3;
        this.backgroundScroll = 0;
        this.rowScroll = 0;
        this.topRow = 0;
        // One row more than fits the screen; for example, a screen 800 high with 100-pixel rows
        // gives 8 + 1 = 9 rows.
        this.rowCount = CommonUtils.ceilDiv(GameController.screenHeight, this.laneSprites.getHeight(0)) + 1;
        this.grid = new RoadMap(6, this.rowCount);
        // -1 is the value drawRows skips as empty.
        this.grid.fillRow(0, (byte)(-1));
        this.grid.fillRow(1, (byte)(-1));
        this.grid.fillRow(2, (byte)(-1));
        // With the example above, this fills rows 0 to 2 (9 - 6 = 3 rows).
        for (int i = 0; i < this.rowCount - 6; ++i) {
            this.fillRow(this.topRow + i);
        }
        // The countdown starts at minus the limit in milliseconds, and updateTick treats
        // elapsedMillis() reaching 0 as the time-out; 60 seconds gives -60000.
        GameController.countdown.reset(this.timeLimit * -1000);
        GameController.panelText = Integer.toString(this.startScore);
        this.streak = 0;
        this.message = null;
        this.subMessage = null;
        this.cleared = false;
        this.timedOut = false;
        this.started = false;
    }

    /**
     * Refills one grid row: columns 0 to 2 get new pickLane results and columns 3 to 5, the lane
     * states, go back to 0 (untouched).
     */
    private void fillRow(final int row) {
        this.grid.set(0, row, (byte)this.pickLane(0, row));
        this.grid.set(1, row, (byte)this.pickLane(1, row));
        this.grid.set(2, row, (byte)this.pickLane(2, row));
        this.grid.set(3, row, (byte)0);
        this.grid.set(4, row, (byte)0);
        this.grid.set(5, row, (byte)0);
    }

    private void drawPlaying(final fq graphics) {
        graphics.a(8421520);
        graphics.c(0, 0, GameController.screenWidth, GameController.screenHeight);
        int jitter = 0;
        // On frames 3 and 4 after the stab, the background and needle shake by up to 2 pixels.
        if (this.stage > 2 && this.stage < 5) {
            jitter = CommonUtils.randomInRange(-2, 2);
        }
        // A wide layout centres the background sprite; otherwise a 480 by 800 area is centred.
        this.boardX = (InjectMinigame.wideLayout ? (GameController.screenWidth - this.backgroundSprite.getWidth(0) >> 1) : (GameController.screenWidth - 480 >> 1));
        this.boardY = (InjectMinigame.wideLayout ? (GameController.screenHeight - this.backgroundSprite.getHeight(0) >> 1) : (GameController.screenHeight - 800 >> 1));
        // A background wider than the screen is aligned to the right edge instead, so its left
        // part is cut off.
        if (this.backgroundSprite.getWidth(0) > GameController.screenWidth) {
            this.boardX = (InjectMinigame.wideLayout ? (GameController.screenWidth - this.backgroundSprite.getWidth(0)) : (GameController.screenWidth - 480));
        }
        this.backgroundSprite.drawFrame(graphics, 0, this.boardX + jitter, this.boardY, 0, 0);
        // Frame extra 1 holds the needle anchor relative to the background.
        final short[] extra = this.backgroundSprite.getExtra(0, 1);
        int needleX = this.boardX + extra[0];
        int needleY = (InjectMinigame.wideLayout ? this.boardY : (GameController.screenHeight - this.backgroundSprite.getHeight(0) + (extra[1] / 2) >> 1)) + extra[1];
        if (GameController.onlineHorizontal) {
            needleX = this.boardX + extra[0];
            needleY = this.boardY + extra[1];
        }
        this.laneSprites.drawFrame(graphics, 10, needleX + jitter, needleY, 0, 0);
        // The target wanders along a sum of sine waves
        final int phase = this.wanderTime >> 7;
        final int wave1 = CommonUtils.sine(phase * 13 / 8 + 70) >> 8;
        final int wave2 = CommonUtils.sine(phase * 16 / 8 + 20) >> 8;
        final int wave3 = CommonUtils.sine(phase * 25 / 8 + 30) >> 8;
        final int wave4 = CommonUtils.sine(phase * 21 / 8 + 10) >> 8;
        // Wander amplitudes are 64 and 80 design units, both scaled by the same width ratio.
        final int rangeX = this.scaleToWidth(64);
        final int rangeY = this.scaleToWidth(80);
        final int swing1 = wave1 * rangeX >> 8;
        final int swing2 = wave2 * rangeY >> 8;
        final int swing3 = wave3 * rangeX >> 8;
        final int swing4 = wave4 * rangeY >> 8;
        int shakeX = 0;
        int shakeY = 0;
        // While aiming, the target also trembles by up to 2 pixels each axis.
        if (this.stage < 0) {
            shakeX = CommonUtils.randomInRange(-2, 2);
            shakeY = CommonUtils.randomInRange(-2, 2);
        }
        final int offsetX = swing1 + (swing3 + shakeX);
        final int offsetY = swing4 + shakeY + swing2;
        this.laneSprites.drawFrame(graphics, 11, jitter + (needleX + offsetX), needleY + offsetY, (this.stage >= 0) ? 1 : 0, 0);
        // From stage 1 on, 500 >> 10 is 0, so the target freezes where it was stabbed.
        final int slowShift = (this.stage > 0) ? 10 : 0;
        if (this.message == null) {
            this.wanderTime += 500 >> slowShift;
        }
        // Scoring runs once per attempt, because message becomes non-null here and only startGame
        // clears it.
        if (this.stage > 10 && this.message == null) {
            // Each design unit of distance costs 5 points; for example, 30 pixels with viewWidth
            // 480 is 800*30/480 = 50 units, giving 1000 - 250 = 750, and a far miss can go
            // negative.
            final int points = 1000 - this.scaleToHeight(CommonUtils.sqrt(offsetX * offsetX + offsetY * offsetY)) * 5;
            this.message = "";
            GameController.panelText = CommonUtils.offsetPaddedNumber(GameController.panelText, points, 0);
            final String text = "+" + points;
            EffectPool.spawnOverlay(9, needleX - GameController.fontScore.stringWidth(text) - (GameController.screenWidth >> 4), needleY, 0, 0, 60, null, 0, text, null);
            // The hit test uses the polygon in frame extra 0, with the target position taken
            // relative to the background's top-left corner.
            if (CommonUtils.pointInPolygon(this.backgroundSprite.getExtra(0, 0), offsetX + needleX - this.boardX, offsetY + needleY - this.boardY)) {
                GameController.giveAward(33);
                GameController.playSound("stab_good_1");
            }
            else {
                GameController.giveAward(34);
            }
        }
        if (this.stage >= 0) {
            ++this.stage;
        }
        GameController.drawCenteredText(graphics, this.message);
        if (this.attempts > 2) {
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE"));
        }
        // A touch below the top panel counts as action 16, the stab or the next step.
        if (InputHandler.stylusPressed && InputHandler.lastY >= GameController.getPanelHeight()) {
            GameController.pendingAction = 16;
        }
        GameController.resetPressState();
        GameController.drawTopBar(graphics, true);
    }

    private void updateTick() {
        // The whole update waits until timer runs out, so after a win or time-out nothing moves
        // for 15 ticks.
        if (this.timer-- <= 0) {
            // After a time-out, any input restarts the lane phase.
            if (this.timedOut) {
                if (GameController.pendingInput != 0) {
                    this.resetGame();
                }
                return;
            }
            if (this.cleared) {
                if (GameController.pendingInput != 0) {
                    // Launched by the story (27), the story resumes. Otherwise the aiming phase
                    // starts with the attempt count reset.
                    if (GameController.getLauncherState() == 27) {
                        GameController.resumeState();
                    }
                    else {
                        this.attempts = 0;
                        this.startGame();
                    }
                }
                return;
            }
            // When a full row has scrolled by, the offset drops back one row height and the row
            // that scrolls in at the top is refilled with fresh items.
            this.rowScroll += this.scrollSpeed;
            if (this.rowScroll >= 0) {
                this.rowScroll -= this.laneSprites.getHeight(0) << 8;
                this.fillRow(this.topRow);
                --this.topRow;
            }
            // Same wraparound as rowScroll, but using the background tile height.
            this.backgroundScroll += this.scrollSpeed;
            if (this.backgroundScroll >= 0) {
                this.backgroundScroll -= this.laneSprites.getHeight(1) << 8;
            }
            if (!this.timedOut && !this.cleared) {
                if (GameController.countdown.tickNow()) {
                    GameController.countdown.toString();
                }
                // The score has counted down to zero, which ends the lane phase as a win.
                if (CommonUtils.parseIntOrZero(GameController.panelText) <= 0) {
                    GameController.panelText = "0";
                    this.cleared = true;
                    this.message = CommonUtils.getStringFromProperties("injWin");
                    this.subMessage = CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE");
                    this.timer = 15;
                    GameController.resetPressState();
                    return;
                }
                // Time is up once elapsedMillis(), started negative by resetGame, reaches 0.
                if (GameController.countdown.elapsedMillis() >= 0) {
                    this.timedOut = true;
                    this.message = CommonUtils.getStringFromProperties("timeOver");
                    this.timer = 15;
                    GameController.resetPressState();
                    return;
                }
            }
            // Codes 129 to 131 grab lanes 0 to 2; drawFrame uses and clears the flags.
            switch (GameController.pendingInput) {
                default: {
                    break;
                }
                case 64: {
                    GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
                    break;
                }
                case 129: {
                    this.grabbed[0] = true;
                    break;
                }
                case 130: {
                    this.grabbed[1] = true;
                    break;
                }
                case 131: {
                    this.grabbed[2] = true;
                    break;
                }
            }
        }
    }

    /**
     * Switches to the aiming phase, with stage -1 and the panel score set to 0, which drawPlaying
     * then adds stab points to.
     */
    private void startGame() {
        this.stage = -1;
        this.started = true;
        this.message = null;
        this.subMessage = null;
        // Gives the aiming phase about 21 seconds, by the same negative-start scheme as resetGame.
        GameController.countdown.reset(-20999);
        GameController.panelText = "0";
        if (this.backgroundSprite == null) {
            // Screens up to 900 high that aren't horizontal use the small background; otherwise
            // the large one is loaded, scaled to a 320-wide view on horizontal screens, and
            // wideLayout is set. Loading happens only once per instance.
            if (GameController.screenHeight <= 900 && !GameController.onlineHorizontal) {
                this.backgroundSprite = SpriteSheet.load("/zhopa1");
            }
            else {
                if (GameController.onlineHorizontal) {
                    this.backgroundSprite = SpriteSheet.loadSized("/zhopa", 320, this.viewHeight, true);
                    this.backgroundSprite.rescaleAll(320, this.viewHeight);
                }
                else {
                    this.backgroundSprite = SpriteSheet.loadSized("/zhopa", 0, 0, false);
                }
                InjectMinigame.wideLayout = true;
            }
        }
        CommonUtils.collectGarbage();
        // The three hint messages are queued only when markHintSeen(29) returns true.
        if (GameScene.markHintSeen(29)) {
            GameController.queueMessage(CommonUtils.getStringFromProperties("mini6a"));
            GameController.queueMessage(CommonUtils.getStringFromProperties("mini6b"));
            GameController.queueMessage(CommonUtils.getStringFromProperties("mini6c"));
        }
    }

    private void updateStage() {
        if (this.stage < 0) {
            // A time-out while aiming shows the message, and any input then calls resetGame, which
            // clears started and returns to the lane phase.
            if (GameController.countdown.elapsedMillis() >= 0) {
                this.message = CommonUtils.getStringFromProperties("timeOver");
                if (GameController.pendingInput != 0) {
                    this.resetGame();
                    return;
                }
            }
            else if (GameController.countdown.tickNow()) {
                GameController.countdown.toString();
            }
        }
        switch (GameController.pendingInput) {
            default: {
                return;
            }
            case 16: {
                // The first press stabs; later presses retry with startGame until three attempts
                // have been used, then the sequence moves on.
                if (this.stage < 0) {
                    GameController.playSound("stab");
                    this.stage = 0;
                    return;
                }
                if (++this.attempts < 3) {
                    this.startGame();
                    return;
                }
                GameController.advanceSequence();
                return;
            }
            case 64: {
                GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
                return;
            }
        }
    }

    // Returns -1 for an empty cell, otherwise the lane index of the item to place
    int pickLane(final int lane, final int row) {
        // Worked example with fill 55 (threshold 116): rolls 0 to 115 give -1, 116 to 140 give the
        // lane itself, and 141 to 255 give (roll - 116) % 3, which can also equal the lane.
        final int roll = CommonUtils.nextPositive() & 0xFF;
        if (roll < this.voidThreshold) {
            return -1;
        }
        final int rest = roll - this.voidThreshold;
        if (rest < this.voidRange) {
            return lane;
        }
        return rest % 3;
    }

    void init() {
        // Each level takes four entries in LEVEL_PARAMS, selected by the menu slot.
        final int base = MiniGameMenu.slotIndex << 2;
        this.timeLimit = InjectMinigame.LEVEL_PARAMS[base + 0];
        // Converts the fill percentage to a 0 to 256 scale; for example, 55 gives 256 - 14080/100
        // = 256 - 140 = 116.
        this.voidThreshold = 256 - (InjectMinigame.LEVEL_PARAMS[base + 1] << 8) / 100;
        this.scrollSpeed = InjectMinigame.LEVEL_PARAMS[base + 2];
        this.startScore = InjectMinigame.LEVEL_PARAMS[base + 3];
        // Screens under 1100 pixels high use their own width; taller ones use a fixed 480.
        this.viewWidth = ((GameController.screenHeight < 1100) ? GameController.screenWidth : 480);
        this.viewHeight = 800;
        // For example, 1300 with viewWidth 480 becomes 480*1300/800 = 780, or about 3 pixels per
        // tick.
        this.scrollSpeed = this.scaleToWidth(this.scrollSpeed);
        if (this.laneSprites == null) {
            this.laneSprites = SpriteSheet.loadSized("/ukol", GameController.onlineHorizontal ? 320 : this.viewWidth, this.viewHeight, true);
        }
        CommonUtils.collectGarbage();
        GameController.traceEvent("timeLimit " + this.timeLimit + " voidProb " + this.voidThreshold + " scrollSpeed " + this.scrollSpeed + " score " + GameController.panelText);
        this.resetGame();
        Main.trackPage("/minigames/inject/" + MiniGameMenu.slotIndex);
    }

    /**
     * started selects the aiming phase; otherwise the lane phase is drawn with the top bar.
     */
    void draw(final fq graphics) {
        if (this.started) {
            this.drawPlaying(graphics);
        }
        else {
            this.drawFrame(graphics);
            GameController.drawTopBar(graphics, true);
        }
    }

    void update() {
        // The debug flag skips the mini-game by advancing the sequence at once.
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            GameController.advanceSequence();
        }
        else if (this.started) {
            this.updateStage();
        }
        else {
            this.updateTick();
        }
    }
}
