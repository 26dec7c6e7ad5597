/*
 * Runs a three-lane scrolling race mini-game in which the car climbs toward smaller world y while
 * obstacles are generated row by row. start must run first, because it loads the sprite sheets,
 * derives tile sizes and the scale factor, builds the RoadMap ring and the TileScroller, and reads
 * the level row for MiniGameMenu.slotIndex. update handles keys, timers and the end-of-race and
 * time-over states. render draws the road, obstacles, car and HUD, and also advances the physics:
 * speed, scrolling, collisions, jumps and boosts. The two methods share the fields for player
 * position, lane, speed, banner and the race flags.
 */
import com.herocraft.sdk.android.fq;

class RaceScene {

    /**
     * Four ints per slot, at index MiniGameMenu.slotIndex * 4: time value (multiplied by -1000 for
     * countdown), horizonOffset, obstacleThreshold out of 1024, and gapInterval. For example, slot
     * 2 reads 130, 300, 250, 149.
     */
    static final int levelSettings[] = new int[]{
            120, 150, 100, 149,
            120, 200, 200, 190,
            130, 300, 250, 149,
            90, 300, 250, 59,
            90, 400, 300, 39,
            80, 400, 350, 26,
            95, 500, 400, 27,
            90, 500, 450, 25,
            105, 600, 500, 30,
            100, 600, 500, 25};

    /**
     * Frames left until the next speed boost; every hazard contact resets it to resetTimer.
     */
    private int boostCountdown;
    private RoadMap roadMap;
    private int horizonOffset;
    private int obstacleThreshold;
    private int smallTileThreshold;
    private int gapInterval;
    private int steerFastStep;
    private int steerSlowStep;
    private int crashCount;
    private int scaleFactor;
    private boolean finishReached;
    private boolean raceDone;
    private boolean timeOver;
    private String banner;
    private int bannerTimer;
    private int lastRow;
    private SpriteSheet raceSprites;
    private SpriteSheet sideSprites;
    private int tileWidth, tileHeight, halfTileWidth, halfTileHeight;
    private TileScroller background;
    /**
     * Track rows lie strictly between limitRow and finishRow. Since the car moves toward smaller
     * rows, passing limitRow ends the race.
     */
    private int laneIndex, playerLane, playerRow, playerRowAhead, finishRow, limitRow;
    private int targetX, playerY, playerX, speed, slideSpeed, slideAccel;
    private boolean airborne;
    private int shakeTimer;
    /**
     * One brightness level per speed-gauge stripe, counted from the bottom; it is reallocated only
     * when the gauge needs more stripes.
     */
    private byte[] stripeLevels;
    /**
     * Car sprite drawn on the previous frame and how long it has played; a change of sprite
     * restarts the frame count at 0.
     */
    private int lastSpriteType, spriteFrames;
    private final int randomMask = 983039;
    private final int resetTimer = 160, finishDistance = 275, speedStep = 30, crashPenalty = 25, jumpTime = 120;
    private final byte markerByte = 127;
    /**
     * Tile types picked for small random values in tileAt.
     */
    private byte[] lowTiles = new byte[]{12, 1};
    /**
     * Tile types picked for larger random values. The two zero entries make half of those picks
     * empty road.
     */
    private byte[] highTiles = new byte[]{17, 15, 0, 0};

    /**
     * Decides the content of one new cell. Outside the track it is -1. A row that is a multiple of
     * gapInterval is a marker row across every lane, since lane is not used. Any other cell is a
     * random tile.
     */
    private byte cellAt(int lane, int row) {
        byte cell;
        if (row >= finishRow) cell = -1;
        else if (row <= limitRow) cell = -1;
        else if (row % gapInterval == 0) cell = markerByte;
        else {
            // Takes a value in 0..1023. Values above obstacleThreshold become empty road, so with
            // slot 2 (threshold 250) about a quarter of the draws reach tileAt.
            int rnd = CommonUtils.nextPositive() & 0x03ff;
            cell = tileAt(rnd > obstacleThreshold ? -1 : rnd);
        }
        return cell;
    }

    /**
     * scaleFactor is tileWidth*256/110, so this maps a value tuned for 110-pixel tiles to the
     * current tile size. With 55-pixel tiles the factor is 128 and scaled(300) is 150.
     */
    private int scaled(int x) {
        return scaleFactor * x >> 8;
    }

    /**
     * Draws a vertical strip of repeating road-side tiles (mode 0) or sparse decorations (mode 1)
     * at column x. The wide flag picks both the strip sprite and the decoration set.
     */
    static void drawSpriteRow(SpriteSheet sheet, fq g, TileScroller scroller, int x, int baseY, boolean wide, int mode) {
        int spriteId = wide ? 19 : 0x1b;
        int frameStep = sheet.getHeight(spriteId);
        // In render, baseY is scroller.targetY, so y starts at a multiple of frameStep in world
        // coordinates, and the strip stays aligned to the world as it scrolls.
        int startY = baseY - (scroller == null ? 0 : scroller.targetY) % frameStep;
        int endY = baseY + GameController.screenHeight;
        // Decorations start 64 frames above the view so that tall ones beginning off-screen still
        // draw their lower part and apply their row skipping before the visible rows.
        if (mode == 1) {
            startY = startY - (frameStep << 6);
            endY = endY + (frameStep << 2);
        }

        for (int y = startY; y < endY; y += frameStep) {
            if (mode == 0) sheet.drawSequence(g, scroller, spriteId, x, y, 0, 0);
            else if (mode == 1 && y >= startY) {
                // The hash depends only on the snapped world y, plus 500 for the wide side, so
                // each world row gets the same decoration on every frame and the two sides differ.
                // About 51 of 1024 values draw something.
                int rnd = CommonUtils.mixHash(y + (wide ? 0x01f4 : 0x0000)) & 0x03ff;
                if (rnd <= 50) {
                    // Wide decorations use sprites 20..26 and narrow ones use 28..34.
                    int obstacleId = rnd % 7 + 20;
                    if (!wide) obstacleId += 8;
                    sheet.drawSequence(g, scroller, obstacleId, x, y, 0, 0);
                    // skip the rows covered by the decoration just drawn
                    startY = sheet.getHeight(obstacleId) / frameStep * frameStep + y;
                }
            }
        }
    }

    /**
     * Draws the three lanes for world rows from minWorldY to maxWorldY. Pass 0 draws road tiles;
     * pass 1 draws the start and end markers and the obstacles. baseY converts world y to screen
     * y.
     */
    private void drawColumn(fq g, TileScroller scroller, int screenWidth, int baseY, int minWorldY, int maxWorldY, int pass) {
        int row0 = minWorldY / tileHeight;
        int y0 = row0 * tileHeight;
        // Only the top visible row is generated. Rows scroll in from the top one at a time, and
        // prepareRow ignores a row it has already produced.
        prepareRow(row0);
        // The two extra rows cover partial rows at both edges. For example, a 300-pixel span with
        // 40-pixel tiles draws 9 rows.
        int rowCount = (maxWorldY - minWorldY) / tileHeight + 2;

        for (int rowIndex = row0; rowCount-- > 0; rowIndex++) {
            // Lanes occupy tile columns 1..3 of the five-tile-wide playfield; columns 0 and 4 hold
            // the side strips.
            int x = tileWidth;
            for (int lane = 0; lane < 3; lane++) {
                if (pass == 0) {
                    raceSprites.drawSequence(g, scroller, 11, screenWidth + x, baseY + y0, 0, 0);
                } else if (pass == 1) {
                    // Sprites 10 and 16 mark the two track ends in the middle lane, and they are
                    // drawn only while the car is still on the track.
                    if (rowIndex == limitRow && lane == 1 && playerRow > limitRow) {
                        raceSprites.drawFrame(g, 10, halfTileWidth + (screenWidth + x), baseY + y0, GameController.idleFrames, 0);
                    }
                    if (rowIndex == finishRow && lane == 1 && playerRow > limitRow) {
                        raceSprites.drawFrame(g, 16, halfTileWidth + (screenWidth + x), baseY + y0, GameController.idleFrames, 0);
                    }
                    // Lines lane+3 of the map hold each lane's animation counter for this row: -1
                    // means untouched, and 0 and up is the number of frames played since the car
                    // came near.
                    byte cellType = roadMap.get(lane, rowIndex);
                    if (cellType >= 0) {
                        int px = halfTileWidth + x;
                        int py = y0 + halfTileHeight;
                        switch (cellType) {
                            // Tile 12 starts its animation when the car is in the same lane within
                            // one row. It plays sprite 13 and holds on that sprite's last frame.
                            case 12: {
                                byte extra = roadMap.get(lane + 3, rowIndex);
                                if (extra < 0 && lane == playerLane && Math.abs(playerRow - rowIndex) < 2) {
                                    roadMap.set(lane + 3, rowIndex, (byte) 0);
                                }
                                if (extra >= 0) {
                                    int frame = Math.min(extra, raceSprites.getFrameCount(13) - 1);
                                    raceSprites.drawFrame(g, 13, screenWidth + px, baseY + (py - 30), frame, 0);
                                    roadMap.increment(lane + 3, rowIndex);
                                } else {
                                    raceSprites.drawFrame(g, 12, screenWidth + px, baseY + (py - 30), GameController.idleFrames, 0);
                                }
                                break;
                            }
                            case 1: {
                                // When the row below is empty or off the track, the sprite is
                                // shifted by one eighth of the row's screen y, minus half a tile.
                                // For example, at screen y 160 it moves 20 pixels down, less
                                // halfTileHeight.
                                if (roadMap.get(lane, rowIndex + 1) <= 0) {
                                    py += baseY + y0 >> 3;
                                    py -= halfTileHeight;
                                }
                                byte extra = roadMap.get(lane + 3, rowIndex);
                                // Tile 1 starts its animation from up to two rows away, and its
                                // counter is used directly as the frame of sprite 0.
                                if (extra < 0 && lane == playerLane && Math.abs(playerRow - rowIndex) < 3) {
                                    roadMap.set(lane + 3, rowIndex, (byte) 0);
                                }
                                if (extra >= 0) {
                                    raceSprites.drawFrame(g, 0, screenWidth + px, py + baseY, extra, 0);
                                    roadMap.increment(lane + 3, rowIndex);
                                } else {
                                    raceSprites.drawFrame(g, 1, screenWidth + px, py + baseY, GameController.idleFrames, 0);
                                }
                                break;
                            }
                            case 17: {
                                byte extra = roadMap.get(lane + 3, rowIndex);
                                // Tile 17 starts only when the car is on the same row and lane,
                                // then plays sprite 18 up to its last frame.
                                if (extra < 0 && lane == playerLane && rowIndex == playerRow) {
                                    roadMap.set(lane + 3, rowIndex, (byte) 0);
                                }
                                if (extra >= 0) {
                                    int frame = Math.min(extra, raceSprites.getFrameCount(18) - 1);
                                    raceSprites.drawFrame(g, 18, screenWidth + px, py + baseY, frame, 0);
                                    roadMap.increment(lane + 3, rowIndex);
                                } else {
                                    raceSprites.drawFrame(g, 17, screenWidth + px, py + baseY, GameController.idleFrames, 0);
                                }
                                break;
                            }
                            case 15: {
                                byte extra = roadMap.get(lane + 3, rowIndex);
                                // Tile 15 switches only while slideSpeed is not positive, so
                                // jumping over it leaves it unchanged.
                                if (extra < 0 && slideSpeed <= 0 && lane == playerLane && rowIndex == playerRow) {
                                    roadMap.set(lane + 3, rowIndex, (byte) 0);
                                }
                                if (extra >= 0) raceSprites.drawFrame(g, 14, screenWidth + px, py + baseY, 0, 0);
                                else raceSprites.drawFrame(g, 15, screenWidth + px, py + baseY, 0, 0);
                                break;
                            }
                            // Marker rows draw one sprite 9 for the whole row, when the third lane
                            // is reached.
                            case markerByte: {
                                if (lane == 2) {
                                    int frame = GameController.idleFrames;
                                    raceSprites.drawFrame(g, 9, screenWidth + x, baseY + y0, frame, 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                x += tileWidth;
            }
            y0 += tileHeight;
        }
    }

    /**
     * Phase -1 draws the plain car and returns drawFrame's result, which render uses for stylus
     * handling. Phase 0 draws sprite 6, offset by the jump height. Phase 1 draws the car itself.
     * Phases 0 and 1 return false.
     */
    private boolean drawCar(fq g, int screenWidth, int baseY, int phase) {
        int yOffset = raceSprites.getHeight(4) >> 3;
        if (phase < 0) return raceSprites.drawFrame(g, 4, screenWidth, baseY + yOffset, 0, 0);
        if (phase == 0) {
            // Sprite 6 moves right and down as slideSpeed grows, and the car is then raised by the
            // same vertical amount, so the two separate during a jump.
            raceSprites.drawFrame(g, 6, (scaled(slideSpeed) >> 4) + screenWidth + 8, baseY + (scaled(slideSpeed) >> 5), 0, 1);
        }
        baseY = baseY - (scaled(slideSpeed) >> 5);
        baseY = baseY + shakeTimer;
        if (phase == 1) {
            int spriteId = 4;
            // The steering sprites show only while the car is more than 16 pixels from its lane
            // centre: 7 when moving left, 8 when moving right.
            if (Math.abs(playerX - targetX) > 16) {
                if (playerX > targetX) spriteId = 7;
                if (playerX < targetX) spriteId = 8;
            }
            // Priority is crash (shakeTimer above 0), then airborne, then steering, then straight.
            if (airborne) spriteId = 5;
            if (shakeTimer > 0) spriteId = 2;
            if (lastSpriteType != spriteId) {
                lastSpriteType = spriteId;
                spriteFrames = 0;
            }
            int frame = spriteFrames;
            spriteFrames++;
            // Once the crash sprite has played all its frames, the car returns to sprite 4 even if
            // shakeTimer is still running.
            if (spriteId == 2) {
                int maxFrames = raceSprites.getFrameCount(2) - 1;
                if (spriteFrames > maxFrames) spriteId = 4;
            }
            if (spriteId == 7) frame = Math.min(frame, raceSprites.getFrameCount(7) - 1);
            if (spriteId == 8) frame = Math.min(frame, raceSprites.getFrameCount(8) - 1);
            // Sprite 3 is layered under the car only after the car has passed limitRow.
            if (limitRow >= playerRow) {
                raceSprites.drawFrame(g, 3, screenWidth, baseY + yOffset, frame, 0);
            }
            raceSprites.drawFrame(g, spriteId, screenWidth, baseY + yOffset, frame, 0);
        }
        return false;
    }

    /**
     * Maps a random value to a tile type. Example with slot 2 (small threshold 83): 50 gives
     * lowTiles[0]=12, 51 gives 1, 100 gives highTiles[0]=17, 101 gives 15, and 102 gives 0.
     */
    private byte tileAt(int val) {
        if (val <= 0) return 0;
        if (val < smallTileThreshold) return lowTiles[val % lowTiles.length];
        return highTiles[val % highTiles.length];
    }

    /**
     * A jump is allowed only once the previous one has settled. It sets slideAccel to 120, and
     * render integrates it: slideSpeed rises by 120, 110, ... 10 and peaks at 780, then falls
     * back.
     */
    private void tryJump() {
        if (isStable()) {
            GameController.playSound("jump");
            slideAccel = jumpTime;
            airborne = true;
        }
    }

    /**
     * Regenerates a map row that has just come into view. It resets its animation counters, fills
     * the three lanes, and then checks for a fully blocked stretch.
     */
    private void prepareRow(int row) {
        if (lastRow != row) {
            lastRow = row;
            // Counters are cleared because the ring map reuses this storage for an earlier,
            // far-away row.
            roadMap.set(3, row, (byte) -1);
            roadMap.set(4, row, (byte) -1);
            roadMap.set(5, row, (byte) -1);
            roadMap.set(0, row, cellAt(0, row));
            roadMap.set(1, row, cellAt(1, row));
            roadMap.set(2, row, cellAt(2, row));
            // Marker rows are left alone; checking lane 0 is enough because cellAt gives a marker
            // row in every lane.
            if (roadMap.get(0, row) != markerByte) {
                boolean leftBlocked = false;
                boolean middleBlocked = false;
                boolean rightBlocked = false;

                // Looks at this row and the two rows below it, which were generated earlier. Any
                // nonzero danger, including markers, counts as blocking.
                for (int dy = 0; dy < 3; dy++) {
                    if (tileDanger(roadMap.get(0, row + dy)) != 0) leftBlocked = true;
                    if (tileDanger(roadMap.get(1, row + dy)) != 0) middleBlocked = true;
                    if (tileDanger(roadMap.get(2, row + dy)) != 0) rightBlocked = true;
                }

                // clear the row when all three lanes would be blocked
                int dangerCount = (leftBlocked ? 1 : 0) + (middleBlocked ? 1 : 0) + (rightBlocked ? 1 : 0);
                // For example, a 12 in lane 0 one row down, a 17 in lane 1 here, and a marker two
                // rows down empty this row, while the rows below keep their tiles.
                if (dangerCount >= 3) {
                    roadMap.set(0, row, (byte) 0);
                    roadMap.set(1, row, (byte) 0);
                    roadMap.set(2, row, (byte) 0);
                }
            }
        }
    }

    /**
     * Danger 2 tiles hit the car even when it is airborne; the marker (1) hits only on the ground;
     * every other value, including 15, empty and off-track, is 0.
     */
    private int tileDanger(int type) {
        if (type == 17) return 2;
        if (type == 12) return 2;
        if (type == 1) return 2;
        if (type == markerByte) return 1;
        return 0;
    }

    /**
     * True when the jump motion has died down to under 10 in both terms. It gates jumping, selects
     * the steering speed, and triggers the final zeroing in render.
     */
    private boolean isStable() {
        return Math.abs(slideSpeed) < 10 && Math.abs(slideAccel) < 10;
    }

    /**
     * The sound is chosen from the requested lane before clamping to 0..2.
     */
    private void setLane(int lane) {
        if (laneIndex != lane) GameController.playSound("change");
        laneIndex = CommonUtils.clamp(lane, 0, 2);
        // targetX is the centre of the lane's tile column. For example, with 55-pixel tiles lane 1
        // gives 55+55+27=137.
        targetX = tileWidth + tileWidth * laneIndex + (tileWidth >> 1);
    }

    /**
     * Starts or restarts a race. Every field render and update rely on is set here, so it must be
     * called before them and again for a retry.
     */
    void start() {
        CommonUtils.random.setSeed(System.currentTimeMillis());
        // When onlineHorizontal is set, the sprites load at a fixed width of 320 instead of the
        // screen width.
        int spriteWidth = GameController.onlineHorizontal ? 0x140 : GameController.screenWidth;
        raceSprites = SpriteSheet.loadSized("/raceA", spriteWidth, 1000, true);
        sideSprites = SpriteSheet.loadSized("/raceB", spriteWidth, 800, true);
        CommonUtils.collectGarbage();
        tileWidth = raceSprites.getWidth(0xb);
        tileHeight = raceSprites.getHeight(0xb);
        halfTileWidth = tileWidth >> 1;
        halfTileHeight = tileHeight >> 1;
        // Tiles of 55 pixels or less give a factor up to 128 and the slower steering steps;
        // 56-pixel tiles give 130 and the faster ones.
        scaleFactor = (tileWidth << 8) / 110;
        if (scaleFactor <= 128) {
            steerFastStep = 20;
            steerSlowStep = 10;
        } else {
            steerFastStep = 25;
            steerSlowStep = 15;
        }
        int width = tileWidth * 5;
        int height = GameController.screenHeight;
        // Ten spare rows beyond one screen; RoadMap rounds up, so 8 visible rows give 18, stored
        // as 32.
        int mapLength = (height / tileHeight) + 10;
        roadMap = new RoadMap(6, mapLength);

        background = new TileScroller(width, height);
        background.reset();
        background.render(0);
        // The view starts at a large scaled world y so the long climb toward smaller y stays
        // positive. It is rendered before and after scrolling so the scroller is filled at the new
        // position.
        background.targetY = scaled(982839);
        background.scroll();
        background.render(0);

        // The car sits a tile and a quarter above the bottom of the view.
        playerY = background.targetY + height - tileHeight - (tileHeight >> 2);
        setLane(1);
        playerX = targetX;
        speed = 0;
        boostCountdown = resetTimer;

        int base = MiniGameMenu.slotIndex * 4;
        // The time value is stored as negative milliseconds, for example -130000 for slot 2.
        // update declares time over once elapsedMillis reaches 0.
        GameController.countdown.reset(levelSettings[base + 0] * -1000);
        GameController.levelTime.reset(0);

        horizonOffset = levelSettings[base + 1];
        obstacleThreshold = levelSettings[base + 2];
        gapInterval = levelSettings[base + 3];
        // Values below a third of the threshold use lowTiles; the rest use highTiles.
        smallTileThreshold = obstacleThreshold / 3;

        playerRow = playerY / tileHeight;
        // finishRow lies one visible height above the car's start, so the first screen is empty
        // road. The scroller's tileHeight is used as that height here and in render.
        finishRow = playerRow - (background.tileHeight / tileHeight);
        // The track is horizonOffset rows long, for example 300 for slot 2.
        limitRow = finishRow - horizonOffset;

        timeOver = false;
        raceDone = false;
        finishReached = false;
        banner = CommonUtils.getStringFromProperties("raceStart");
        bannerTimer = 15;
        crashCount = 0;
        Main.trackPage("/minigames/race/" + MiniGameMenu.slotIndex);
    }

    /**
     * Draws one frame and, unless a banner is showing, advances the race by one step. All motion
     * is per call, so the frame rate sets the game speed.
     */
    void render(fq g) {
        int flameStep;
        boolean overlay = banner != null;
        g.a(0);
        g.c(0, 0, GameController.screenWidth, GameController.screenHeight);

        // dx centres the five-tile playfield on the screen; a strong shake adds a jitter of one
        // pixel.
        int dx = GameController.screenWidth - background.tileWidth >> 1;
        TileScroller.screenOffsetX = dx;
        TileScroller.screenOffsetY = 0;
        if (shakeTimer > 6) TileScroller.screenOffsetX += CommonUtils.randomInRange(-1, 1);
        int screenX = playerX + dx - background.targetX;
        int screenY = playerY + 0 - background.targetY;

        // Stylus input counts only below the top panel and with no banner. A hit on the car jumps;
        // otherwise a tap more than half a tile from the lane centre moves one lane toward it.
        if (InputHandler.stylusPressed && !overlay && InputHandler.lastY > GameController.getPanelHeight()) {
            if (drawCar(g, screenX, screenY, -1)) tryJump();
            else {
                int deltaX = InputHandler.lastX - dx - targetX;
                if (Math.abs(deltaX) > tileWidth >> 1) setLane((deltaX > 0 ? 1 : -1) + laneIndex);
            }
        }

        // Steering eases faster when the car is on the ground.
        playerX = CommonUtils.easeTowards(playerX, targetX, isStable() ? steerFastStep : steerSlowStep);
        int worldTop = background.targetY;
        int worldBottom = worldTop + background.tileHeight;
        // Road tiles and side strips are drawn with a null graphics and the background scroller at
        // world coordinates, before the scroller is blitted inside the playfield clip.
        drawColumn(null, background, 0, 0, worldTop, worldBottom, 0);
        drawSpriteRow(raceSprites, null, background, tileWidth, worldTop, true, 0);
        drawSpriteRow(raceSprites, null, background, tileWidth, worldTop, true, 1);
        drawSpriteRow(raceSprites, null, background, tileWidth << 2, worldTop, false, 0);
        drawSpriteRow(raceSprites, null, background, tileWidth << 2, worldTop, false, 1);

        g.a(dx, 0, background.tileWidth, background.tileHeight);
        background.drawAll(g, TileScroller.screenOffsetX, TileScroller.screenOffsetY);
        g.a(0, 0, GameController.screenWidth, GameController.screenHeight);

        drawCar(g, screenX, screenY, 0);
        // Obstacles are drawn straight to the screen between the car's two layers. An offset of
        // -worldTop turns world y into screen y, and one extra tile covers the row entering at the
        // bottom.
        drawColumn(g, null, dx, 0 - worldTop, worldTop, worldBottom + tileHeight, 1);
        drawCar(g, screenX, screenY, 1);

        int slideOffset;
        int hazardLevel;
        if (!overlay) {
            // Speed first eases up to 275. Reaching it sets finishReached, which starts the timers
            // in update.
            if (!finishReached && speed < finishDistance) {
                speed = CommonUtils.easeTowards(speed, finishDistance, 5);
                if (speed >= finishDistance) finishReached = true;
            }
            // Lane and rows come from the car's position. The rows are taken a quarter tile behind
            // and ahead, so either one can register a hit.
            playerLane = (playerX - tileWidth) / tileWidth;
            playerRow = (playerY + (tileHeight >> 2)) / tileHeight;
            playerRowAhead = (playerY - (tileHeight >> 2)) / tileHeight;
            byte surface = roadMap.get(playerLane, playerRow);
            byte nextSurface = roadMap.get(playerLane, playerRowAhead);
            // The car hits when the hazard level is 2, or level 1 while slideSpeed is not
            // positive. Jumping only clears marker rows.
            hazardLevel = Math.max(tileDanger(surface), tileDanger(nextSurface));
            if (hazardLevel == 0) shakeTimer = CommonUtils.easeTowards(shakeTimer, 0, 10);
            else if (slideSpeed <= 0 || hazardLevel >= 2) {
                // A hit is counted once and then ignored until shakeTimer has eased back to 0,
                // which happens only on hazard-free frames.
                if (shakeTimer == 0) {
                    crashCount++;
                    if (crashCount >= GameController.getAwardParam(29)) {
                        GameController.giveAward(29);
                    }
                    switch (surface) {
                        case 1:
                            GameController.playSound("crash_1");
                            break;
                        case 15:
                            GameController.playSound("crash_3");
                            break;
                        case 17:
                            GameController.playSound("crash_4");
                            break;
                        case 0xc:
                            GameController.playSound("crash_2");
                            break;
                        case markerByte:
                            GameController.playSound("crash_5");
                            break;
                        default:
                            break;
                    }
                    // For example, speed 275 drops to 250 and shakes for 250>>5 = 7 frames. A
                    // speed of 25 or less keeps its value.
                    if (speed > crashPenalty) speed -= crashPenalty;
                    shakeTimer = speed >> 5;
                }
                // Any hazard contact restarts the boost wait, so boosts reward stretches without
                // contact.
                boostCountdown = resetTimer;
            }
            // While on the track, every 161 hazard-free frames add 30 to speed, with a louder
            // sound above 500.
            if (playerRow > limitRow) {
                boostCountdown--;
                if (boostCountdown < 0) {
                    boostCountdown = resetTimer;
                    speed += speedStep;
                    if (speed > 0x01f4) GameController.playSound("speed1");
                    else GameController.playSound("speed");
                }
            } else {
                speed = CommonUtils.easeTowards(speed, 0, 5);
                // Awards are checked once, on the first frame past limitRow, while speed eases to
                // 0.
                if (!raceDone) {
                    raceDone = true;
                    if (GameController.levelTime.elapsedMillis() <= GameController.getAwardParam(27) * 1000) GameController.giveAward(27);
                    if (crashCount == 0) GameController.giveAward(28);
                    if (MiniGameMenu.slotIndex >= 9) GameController.giveAward(30);
                }
            }
            // The scroll per frame, for example scaled(275)=137 with 55-pixel tiles, giving 8
            // pixels. Moving both the view and the car keeps the car fixed on screen.
            slideOffset = scaled(speed) >> 4;
            background.targetY -= slideOffset;
            playerY -= slideOffset;
            background.scroll();
            background.render(0);
            // The jump rises while slideSpeed is positive, with slideAccel dropping by 10 each
            // frame. Once slideSpeed is negative the car is grounded, and a damped spring pulls it
            // back to 0.
            slideSpeed += slideAccel;
            if (slideSpeed > 0) slideAccel -= 10;
            else if (slideSpeed < 0) {
                airborne = false;
                slideAccel -= slideSpeed >> 2;
                slideAccel -= slideAccel >> 2;
            }
            // Small leftovers are zeroed so that later frames see exactly 0.
            if (isStable()) {
                slideAccel = 0;
                slideSpeed = 0;
            }
        }

        int panelHeight = sideSprites.getHeight(7);
        int panelSpacing = 5;
        // As many stripes as fit between the top panel and the bottom, with 5-pixel margins on
        // both sides.
        int panelCount = (GameController.screenHeight - GameController.getPanelHeight() - panelSpacing - panelSpacing) / panelHeight;
        int panelY = GameController.getPanelHeight() + panelSpacing + panelCount * panelHeight - panelHeight;
        int panelOffset = 5;
        // Stripes that should be lit, with 500 as a full gauge; for example speed 250 lights half.
        slideOffset = speed * panelCount / 0x01f4;
        if (slideOffset > panelCount) slideOffset = panelCount;
        if (stripeLevels == null || stripeLevels.length < panelCount) stripeLevels = new byte[panelCount];
        int maxPanelLevel = sideSprites.getFrameCount(7) - 1;

        // Lit stripes climb one level per frame, but the loop stops at a stripe that has just gone
        // from 0 to 1, so the lit area spreads upward one stripe per frame.
        for (int i = 0; i < slideOffset; i++) {
            if (stripeLevels[i] < maxPanelLevel && ++stripeLevels[i] == 1) break;
        }
        // Stripes above the lit count fade by one level per frame.
        for (int i = slideOffset; i < panelCount; i++) if (stripeLevels[i] > 0) stripeLevels[i]--;

        for (int i = 0; i < panelCount; i++) {
            // The four quarters of the gauge use sprites 7 to 10, and stripes are drawn from the
            // bottom up.
            int spriteId = (i * 4) / panelCount + 7;
            byte levelValue = stripeLevels[i];
            int frame = levelValue;
            // From speed 450 up, lit stripes cycle through frames 1 to 4, out of phase in pairs.
            if (speed >= 0x01c2 && levelValue != 0) {
                frame = (Integer.MAX_VALUE - GameController.idleFrames + (i >> 1) & 3) + 1;
            }
            sideSprites.drawFrame(g, spriteId, panelOffset, panelY, frame, 0);
            panelY -= panelHeight;
        }

        sideSprites.drawFrame(g, 1, panelOffset, panelY, 0, 0);
        sideSprites.drawFrame(g, 0, panelOffset + (sideSprites.getWidth(7) >> 1), GameController.screenHeight, 0, 33);

        // From speed 500 up, animated sprite 2 tiles down the left side, with each copy
        // overlapping the previous one by an eighth of its height.
        if (speed >= 0x01f4) {
            int flameHeight = sideSprites.getHeight(2);
            flameStep = flameHeight - (flameHeight >> 3);
            int flameY = GameController.getPanelHeight();
            int flameIndex = 0;
            for (int y = flameY; y < GameController.screenHeight; y += flameStep) {
                sideSprites.drawFrame(g, 2, panelOffset, y, flameIndex + GameController.idleFrames >> 1, 0);
                flameIndex++;
            }
        }

        int endX = sideSprites.getWidth(3);
        int barLeft = GameController.screenWidth - 5 - endX;
        sideSprites.drawTiled(g, 3, barLeft, 5, endX, GameController.screenHeight - 5 - 5, 0);
        sideSprites.drawFrame(g, 5, barLeft, 5, 0, 0);
        sideSprites.drawFrame(g, 4, barLeft, GameController.screenHeight - 5, 0, 32);
        // The marker height is the share of the track covered. For example, with a 310-pixel bar
        // and 300 rows, 150 rows past finishRow gives 155 pixels. It is negative before finishRow.
        int progressPx = (finishRow * tileHeight - playerY) * (GameController.screenHeight - 5 - 5) / (finishRow - limitRow) / tileHeight;
        int progressY = GameController.screenHeight - 5 - progressPx;
        sideSprites.drawFrame(g, 6, (endX >> 1) + barLeft - 1, progressY, 0, 3);

        if (banner != null) {
            GameController.drawCenteredText(g, banner);
            if (GameController.touchConsumed) GameController.pendingAction = 16;
        }

        if (raceDone && speed == 0) {
            GameController.drawCenteredText(g, CommonUtils.getStringFromProperties("raceWin"));
            GameController.drawCenteredText(g, CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE"));
            if (GameController.touchConsumed) GameController.pendingAction = 16;
        }
        GameController.drawTopBar(g, false);
    }

    /**
     * Runs once per tick. It resets the press state, checks the time limit, then handles one of:
     * retry, advance, banner dismissal, menu, lane change or jump.
     */
    void update() {
        GameController.resetPressState();
        // The debug flag ends the race at once with speed 0, so the finish branch below takes
        // over.
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            speed = 0;
            raceDone = true;
            finishReached = true;
        }
        // After time runs out, a retry needs the banner to have shown for over 15 ticks and input
        // 16; start then resets everything.
        if (timeOver) {
            if (bannerTimer-- < 0 && GameController.pendingInput == 16) start();
        } else {
            // The timers run only after the initial acceleration and stop when the race ends.
            if (finishReached && !raceDone && !timeOver) {
                if (GameController.countdown.tickNow()) GameController.countdown.toString();
                if (GameController.countdown.elapsedMillis() >= 0) {
                    timeOver = true;
                    banner = CommonUtils.getStringFromProperties("timeOver");
                    bannerTimer = 15;
                }
                GameController.levelTime.tickNow();
            }
            // After the win, input 16 moves on only once the car has fully stopped.
            if (raceDone && speed == 0 && GameController.pendingInput == 16) GameController.advanceSequence();
            else {
                // A banner can be dismissed by any input after about 15 ticks. fireHeld is cleared
                // so the dismissing press does not also jump.
                if (banner != null && bannerTimer-- < 0 && GameController.pendingInput != 0) {
                    banner = null;
                    InputHandler.fireHeld = false;
                }
                // Only one action is taken per tick, in this priority. Each held flag is cleared
                // so that one press acts once.
                if (GameController.pendingInput == 64) {
                    GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
                } else if (InputHandler.leftHeld) {
                    InputHandler.leftHeld = false;
                    setLane(laneIndex - 1);
                } else if (InputHandler.rightHeld) {
                    InputHandler.rightHeld = false;
                    setLane(laneIndex + 1);
                } else if (InputHandler.fireHeld) {
                    InputHandler.fireHeld = false;
                    tryJump();
                }
            }
        }
    }
}
