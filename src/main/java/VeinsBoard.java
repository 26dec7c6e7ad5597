/*
 * Runs a vein-rotation puzzle on a grid where each cell holds an 8-bit mask of vein ends, two bits
 * per side: bits 0–1 top, 2–3 right, 4–5 bottom and 6–7 left. startLevel sizes the board for the
 * level and builds the tile table. It then generates maps until one leaves few enough tiles
 * unreachable between a fixed start cell in the left column and a fixed end cell in the right
 * column, and scrambles every cell with random quarter turns. update turns input into cursor moves
 * and rotations, after which the edge stacks, rotation counter, code display and solved check are
 * refreshed in that order. render draws the board through a TileScroller buffer and, once solved,
 * moves PathWalker pieces along sprite paths from cell to cell toward lower-cost cells, whose
 * numbering starts at the end cell.
 */
import com.herocraft.sdk.android.fq;

class VeinsBoard {

    /**
     * Seconds allowed per level, indexed by MiniGameMenu.slotIndex; startLevel counts down from
     * minus this value times 1000 ms until the countdown reaches zero.
     */
    static final int[] timeLimits = {60, 65, 70, 80, 90, 100, 110, 120, 130, 140};
    /**
     * Side masks picked at random for the start cell; the end cell gets the left-right mirror of
     * one of them.
     */
    private static final int[] startTypes = {72, 132};
    /**
     * Side masks indexed [row][column]; 0 is an empty cell.
     */
    private byte[][] tiles;
    private int columns;
    /**
     * Maps a side mask (0..255) to the vein sprite frame that draws it; filled by loadTileTable.
     */
    private byte[] tileCodes;
    /**
     * True only for the start and end cells set by setTile; generation never redraws them and
     * checkSolved skips their fit test.
     */
    private boolean[][] fixed;
    private int startX;
    private int cursorY;
    /**
     * Sum of all tileWeights, used as the modulus in pickWeightedTile.
     */
    private int weightTotal;
    /**
     * True once the cursor is shown; the first move input only sets it, and solving clears it.
     */
    private boolean started;
    /**
     * Scratch order of up to three path indices that tryAttach shuffles on each attempt.
     */
    private int[] shuffleOrder = new int[3];
    /**
     * Target cell count per level; startLevel picks the board size closest to it.
     */
    private byte[] levelAreas = new byte[]{9, 12, 15, 18, 21, 24, 28, 32, 36, 40};
    /**
     * Divisors of 240 tried as cell sizes (240 / scale), from the largest cell to the smallest.
     */
    private byte[] cellScales = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15};
    /**
     * Three-digit counter shown in the frame; it steps by one toward the rotation count held in
     * GameController.panelText.
     */
    private String code;
    /**
     * How many trailing digits of code change on the next step; nonzero while the roll animation
     * runs.
     */
    private int wrongDigits;
    private int startY;
    /**
     * Frames into the digit roll animation, 0..7.
     */
    private int blinkTicks;
    /**
     * Random pick weight per side mask; index 0 gets weight 2 so empty cells can be chosen.
     */
    private byte[] tileWeights;
    /**
     * Walkers shown moving along the veins once the board is solved.
     */
    private PathWalker[] pieces;
    /**
     * Surface that the background and board are drawn into each frame before drawAll puts it on
     * screen.
     */
    private TileScroller buffer;
    private SpriteSheet background;
    private SpriteSheet veinSprites;
    private SpriteSheet frameSprite;
    private SpriteSheet cellSprites;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    /**
     * During generation marks cells that already hold a chosen tile, so tileAt treats unmarked
     * cells as undecided; during the flood passes marks cells still to be processed. Set to null
     * once a map is accepted.
     */
    private boolean[][] pending;
    /**
     * Cells found by the flow in countUnreachable; set to null when it finishes counting.
     */
    private boolean[][] reached;
    /**
     * Direction codes for placePiece: 0 right, 1 left, 2 down, 3 up, shuffled before each attempt.
     */
    private int[] directionOrder = new int[]{0, 1, 2, 3};
    private boolean solved;
    /**
     * Set when the countdown reaches zero; any input then restarts the level.
     */
    private boolean timeOver;
    /**
     * Order in which floodCosts reached each cell, starting at 1 for the end cell; 0 means not
     * reached. Walkers only move to cells with a lower value.
     */
    private byte[][] costs;
    private int endX;
    private int endY;
    private int cursorX;

    /**
     * Stack of rows in column 0 whose tile opens to the left; its top is the row drawn as the
     * board entrance and checked by checkSolved, and -1 is pushed as the empty marker.
     */
    private IntRingBuffer startEdge = new IntRingBuffer(4);
    /**
     * Same as startEdge for the last column and tiles opening to the right; its top is the exit
     * row.
     */
    private IntRingBuffer endEdge = new IntRingBuffer(4);

    private final int firstLevel = 1;
    /**
     * Groups of four read by loadTileTable: base sprite frame, whether mirrored variants exist,
     * side mask of the base frame, and pick weight.
     */
    private final int[] tileTable = new int[]{0, 1, 5, 2, 8, 0, 9, 2, 12, 1, 17, 2, 20, 0, 33, 2, 24, 0, 129, 2};

    /**
     * Digits 0–9 three times, so any index digit + 10 + j with j from -1 to 2 stays inside and
     * yields the digits just above and below.
     */
    private final String digitChars = "012345678901234567890123456789";

    // Rotates the side bits of a tile by a quarter turn.
    private int rotateLeft2(int value) {
        // Shifting by two moves each side's pair to the next side clockwise, and the left pair
        // wraps into bits 0–1; e.g. 3 (top) becomes 12 (right) and 192 (left) becomes 3 (top).
        return (value << 2 | value >> 6) & 255;
    }

    /**
     * Skips CommonUtils.randomInRange when both bounds are equal, as on a two-row board where both
     * are 1.
     */
    private int randomBetween(int min, int max) {
        return min == max ? min : CommonUtils.randomInRange(min, max);
    }

    // Tells on which side (-1, 0 or 1) of the cell the first or last path point lies along the given axis.
    private int edgeSide(short[] path, boolean fromEnd, int low, int high, int axis) {
        short x;
        short y;
        if (fromEnd) {
            x = path[path.length - 2];
            y = path[path.length - 1];
        } else {
            x = path[0];
            y = path[1];
        }

        // Values at or below low count as the near edge and values at or above high as the far
        // edge; an axis other than 0 or 1 gives 0.
        return axis == 0 ? x <= low ? -1 : x >= high ? 1 : 0 : (axis == 1 ? y <= low ? -1 : y >= high ? 1 : 0 : 0);
    }

    /**
     * Places a tile generation must keep: fixed protects it from dropFlagChance, and pending makes
     * the fill loop treat it as decided.
     */
    private void setTile(int x, int y, byte tile) {
        tiles[y][x] = tile;
        fixed[y][x] = true;
        pending[y][x] = true;
    }

    /**
     * Unmarks a non-fixed neighbour with probability chance/256 so the fill loop draws a new tile
     * for it; e.g. 150 gives about 59%.
     */
    private void dropFlagChance(int x, int y, int chance) {
        if (inBounds(x, y) && !fixed[y][x] && (CommonUtils.nextPositive() & 255) < chance) {
            pending[y][x] = false;
        }

    }

    /**
     * Moves a walker that has finished its path into an adjacent cell. Its position is shifted by
     * one cell, in 1/16 pixel units, into the new cell's coordinates, and the four directions are
     * tried in random order. If none fits, piece.start(80) is called, and when that returns false
     * the walker restarts at the board entrance.
     */
    private void placePiece(PathWalker piece) {
        int stepX = cellWidth << 4;
        int stepY = cellHeight << 4;
        // margin is one sixteenth of a cell in the same 1/16 units, because stepX is cellWidth
        // times 16.
        int margin = cellWidth;
        int farEdge = stepX - margin;
        CommonUtils.shuffleAll(directionOrder);

        for (int i = 0; i < 4; ++i) {

            switch (directionOrder[i]) {
                case 0: {
                    if (this.tryAttach(piece, piece.cellX + 1, piece.cellY, piece.posX - stepX, piece.posY, margin, farEdge)) {
                        return;
                    }

                    break;
                }
                case 1: {
                    if (this.tryAttach(piece, piece.cellX - 1, piece.cellY, piece.posX + stepX, piece.posY, margin, farEdge)) {
                        return;
                    }

                    break;
                }
                case 2: {
                    if (this.tryAttach(piece, piece.cellX, piece.cellY + 1, piece.posX, piece.posY - stepY, margin, farEdge)) {
                        return;
                    }

                    break;
                }
                case 3: {
                    if (this.tryAttach(piece, piece.cellX, piece.cellY - 1, piece.posX, piece.posY + stepY, margin, farEdge)) {
                        return;
                    }

                    break;
                }
            }
        }

        // Reached when no neighbouring tile offers a path that starts where the walker stands and
        // leads on to a lower-cost cell.
        if (!piece.start(80)) {
            this.resetPiece(piece, true);
        }
    }

    /**
     * Puts a walker back on the path of the entrance tile. On the left edge it uses mask 72 when
     * the start cell has bit 6, and otherwise 132 walked in reverse; the top-edge branch is taken
     * only when startY is 0.
     */
    private void resetPiece(PathWalker piece, boolean placeAtStart) {
        piece.reset();
        boolean onTopEdge = this.startY == 0;
        int tempTile = this.tileAt(this.startX, this.startY);
        int entryTile;
        boolean reversed;
        if (onTopEdge) {
            if (this.hasSide(tempTile, 0)) {
                entryTile = 33;
                reversed = false;
            } else {
                entryTile = 18;
                reversed = true;
            }
        } else if (this.hasSide(tempTile, 6)) {
            entryTile = 72;
            reversed = false;
        } else {
            entryTile = 132;
            reversed = true;
        }

        byte pathIdx = this.tileCodes[entryTile];
        // The setPath byte is drawn between 50/240 and 55/240 of the vein frame width; for width
        // 24 both give 5, so the upper bound is raised to 6 to keep the bounds apart.
        int minCellSize = this.veinSprites.getWidth(0) * 50 / 240;
        int maxCellSize = this.veinSprites.getWidth(0) * 55 / 240;
        if (maxCellSize == minCellSize) {
            ++maxCellSize;
        }

        piece.posX = 0;
        piece.posY = 0;
        piece.setPath(this.veinSprites.getExtra(pathIdx, 0), (byte)CommonUtils.randomInRange(minCellSize, maxCellSize), reversed);
        // With placeAtStart the walker sits in the virtual cell just outside the board, left of
        // the start row or above the start column.
        if (placeAtStart) {
            if (onTopEdge) {
                piece.cellX = (byte)this.startX;
                piece.cellY = -1;
            } else {
                piece.cellX = -1;
                piece.cellY = (byte)this.startY;
            }
        }

    }

    /**
     * Steps and draws the walkers once the board is solved. One more walker appears every 16
     * frames of GameController.idleFrames, which checkSolved resets to 0, up to pieces.length.
     * Each walker gets a fixed offset from mixHash of its index, so its jitter stays the same from
     * frame to frame. A walker whose step returns false is moved on by placePiece before it is
     * drawn.
     */
    private void drawPieces(fq g, int originX, int originY) {
        int numSheetTiles = this.cellSprites.getSequenceCount();
        int cellSize = Math.max(this.cellSprites.getWidth(0), this.cellSprites.getHeight(0));
        // The jitter range is 35/240 of the vein frame width minus half the walker sprite, at
        // least 1, then scaled to 1/16 units.
        int totalRange = this.veinSprites.getWidth(0) * 35 / 240 - (cellSize >> 1);
        if (totalRange < 1) {
            totalRange = 1;
        }

        int totalOffset = totalRange << 4;
        int posRange = totalOffset >> 1;
        int currentPiece = GameController.idleFrames >> 4;
        int numPieces = Math.min(currentPiece, this.pieces.length);

        for (int i = 0; i < numPieces; ++i) {
            PathWalker pathFollower = this.pieces[i];
            int randDX = CommonUtils.mixHash(i) % totalOffset - posRange;
            int randDY = CommonUtils.mixHash(i + 100) % totalOffset - posRange;
            // step advances the walker; false means its current path has ended.
            if (!pathFollower.step()) {
                this.placePiece(this.pieces[i]);
            }

            int worldX = pathFollower.cellX * this.cellWidth + originX;
            int worldY = pathFollower.cellY * this.cellHeight + originY;
            // drawTileAt gets coordinates in 1/16 pixel units: the cell origin shifted left by 4,
            // plus jitter, plus the walker's own offset inside the cell.
            this.cellSprites.drawTileAt(g, i % numSheetTiles, (worldX << 4) + randDX + pathFollower.posX, randDY + (worldY << 4) + pathFollower.posY, 0, 3);
        }

    }

    // Mode 0 draws the whole board, modes 1 and 2 draw the veins leaving the board at the start and end edges.
    private void drawEnds(fq g, TileScroller target, int originX, int originY, int mode) {
        if (this.tiles != null) {
            if (mode == 0) {
                int y = originY;

                // Mode 0 draws every non-empty cell's frame both to g and into target; render
                // calls this mode with g null and the buffer as target.
                for (int i = 0; i < this.tiles.length; ++i) {
                    int x = originX;

                    for (int j = 0; j < this.tiles[0].length; ++j) {
                        int tileIndex = this.tiles[i][j] & 255;
                        if (tileIndex != 0) {
                            this.veinSprites.drawFrame(g, this.tileCodes[tileIndex], x, y, 0, 0);
                            this.veinSprites.drawTo(target, this.tileCodes[tileIndex], x, y, 0, 0);
                        }

                        x += this.cellWidth;
                    }

                    y += this.cellHeight;
                }
            } else {
                // Only the top of each edge stack is drawn; the -1 marker, and row 0 as well, fail
                // the row > 0 test.
                int row = this.startEdge.peek();
                int tile;
                int worldX;
                if (row > 0) {
                    tile = this.tiles[row][0] & 255;
                    worldX = originX + 0 * this.cellWidth;
                    int worldY = originY + this.cellHeight * row;
                    // A left-opening bit on the entrance tile continues as a straight run
                    // leftward, using mask 132 for bit 7 and 72 for bit 6.
                    if (this.hasSide(tile, 7)) {
                        this.drawRun(g, target, worldX, worldY, -this.cellWidth, 0, 132, mode);
                    }

                    if (this.hasSide(tile, 6)) {
                        this.drawRun(g, target, worldX, worldY, -this.cellWidth, 0, 72, mode);
                    }
                }

                // The exit does the same on the last column from its right-side bits 2 and 3,
                // running rightward.
                int column = this.columns - 1;
                row = this.endEdge.peek();
                if (row > 0) {
                    tile = this.tiles[row][column] & 255;
                    worldX = originX + column * this.cellWidth;
                    int worldY = originY + this.cellHeight * row;
                    if (this.hasSide(tile, 2)) {
                        this.drawRun(g, target, worldX, worldY, this.cellWidth, 0, 132, mode);
                    }

                    if (this.hasSide(tile, 3)) {
                        this.drawRun(g, target, worldX, worldY, this.cellWidth, 0, 72, mode);
                    }
                }
            }

        }
    }

    /**
     * Draws a straight run of the given mask cell by cell, starting next to (x, y). Mode 1 draws
     * only that first cell. Mode 2 draws an end cap on the first cell, frame 76–79 chosen by
     * direction and by which of bits 7 and 6 the mask has, then full tiles until the run leaves
     * the screen. dx and dy must not both be 0, since the loop only stops off-screen or in mode 1.
     */
    private void drawRun(fq g, TileScroller target, int x, int y, int dx, int dy, int tile, int mode) {
        int i = 0;

        while (true) {
            x += dx;
            y += dy;
            if (mode == 2 && i == 0) {
                if (dx < 0) {
                    if (this.hasSide(tile, 7)) {
                        this.veinSprites.drawFrame(g, 76, x, y, 0, 0);
                    }

                    if (this.hasSide(tile, 6)) {
                        this.veinSprites.drawFrame(g, 77, x, y, 0, 0);
                    }
                } else {
                    if (this.hasSide(tile, 7)) {
                        this.veinSprites.drawFrame(g, 78, x, y, 0, 0);
                    }

                    if (this.hasSide(tile, 6)) {
                        this.veinSprites.drawFrame(g, 79, x, y, 0, 0);
                    }
                }
            } else {
                this.veinSprites.drawFrame(g, this.tileCodes[tile], x, y, 0, 0);
                this.veinSprites.drawTo(target, this.tileCodes[tile], x, y, 0, 0);
            }

            // The run stops once the cell just drawn lies wholly beyond a screen edge.
            if (y < -this.cellHeight || y > GameController.screenHeight || x < -this.cellWidth || x > GameController.screenWidth) {
                break;
            }

            if (mode == 1) {
                break;
            }

            ++i;
        }

    }

    /**
     * Quarter-turns path points inside a square cell: (x, y) becomes (width - y, x), which moves
     * the top edge to the right edge as rotateLeft2 does for side bits; height is not used.
     */
    private void rotateShape(short[] shape, int width, int height) {
        for (int i = 0; i < shape.length; i += 2) {
            short j = shape[i];
            shape[i] = (short)(width - shape[i + 1]);
            shape[i + 1] = j;
        }

    }

    /**
     * Applies to path points the same transform that transformTile applies to side bits, so a
     * frame's paths stay matched to its mask. Cases 5, 3 and 6 are one, two and three quarter
     * turns through fall-through, case 2 is a mirror, and cases 1, 7 and 4 are a mirror followed
     * by two, one and three turns.
     */
    private void transformShape(short[] shape, int width, int height, int transform) {
        switch (transform) {
            case 1:
                this.mirrorShapeX(shape, width, height);
                this.rotateShape(shape, width, height);
                this.rotateShape(shape, width, height);
                break;

            case 2:
                this.mirrorShapeX(shape, width, height);
                break;

            case 6:
                this.rotateShape(shape, width, height);
            case 3:
                this.rotateShape(shape, width, height);
            case 5:
                this.rotateShape(shape, width, height);
                break;

            case 4:
                this.mirrorShapeX(shape, width, height);
                this.rotateShape(shape, width, height);
                this.rotateShape(shape, width, height);
                this.rotateShape(shape, width, height);
                break;

            case 7:
                this.mirrorShapeX(shape, width, height);
                this.rotateShape(shape, width, height);
                break;
        }

    }

    /**
     * One flow step in countUnreachable from (x, y) into a neighbour, allowed when the neighbour's
     * cost is not higher; leaving the board counts as flow only from a fixed cell. Because equal
     * costs pass too, two unnumbered cells (both 0) can keep marking each other, which is why
     * countUnreachable caps its passes.
     */
    private boolean propagateFlow(int x, int y, int dx, int dy) {
        int nx = x + dx;
        int ny = y + dy;
        if (!this.inBounds(nx, ny)) {
            return this.fixed[y][x];
        } else {
            if (this.costs[y][x] < this.costs[ny][nx]) {
                return false;
            } else {
                this.pending[ny][nx] = true;
                this.reached[ny][nx] = true;
                return true;
            }
        }
    }

    /**
     * Numbers an in-bounds neighbour that has no cost yet and queues it; the neighbour's own side
     * bits are not checked, so only the current cell's openings decide the spread.
     */
    private boolean trySetCost(int x, int y, int dx, int dy, int cost) {
        int nx = x + dx;
        int ny = y + dy;
        if (!this.inBounds(nx, ny)) {
            return false;
        } else if (this.costs[ny][nx] != 0) {
            return false;
        } else {
            this.costs[ny][nx] = (byte)cost;
            this.pending[ny][nx] = true;
            return true;
        }
    }

    /**
     * Tries to continue a walker into cell (cellX, cellY); posX and posY are already in that
     * cell's coordinates. A path qualifies if one of its end points is within margin of the walker
     * on both axes. Its opposite end point then tells which neighbour it leads into, and
     * canFlowInto must allow that step. A match at the path's first point walks it forward, a
     * match at its last point walks it reversed.
     */
    private boolean tryAttach(PathWalker piece, int cellX, int cellY, int posX, int posY, int margin, int farEdge) {
        if (!this.inBounds(cellX, cellY)) {
            return false;
        } else {
            int tileIndex = this.tiles[cellY][cellX] & 255;
            if (tileIndex == 0) {
                return false;
            } else {
                byte tileCode = this.tileCodes[tileIndex];
                int numExtra = this.veinSprites.getExtraCount(tileCode);
                this.shuffleOrder[0] = 0;
                this.shuffleOrder[1] = 1;
                this.shuffleOrder[2] = 2;
                // shuffleOrder holds three indices, so a tile frame here can offer at most three
                // paths.
                CommonUtils.shuffleRange(this.shuffleOrder, 0, numExtra);

                for (int i = 0; i < numExtra; ++i) {
                    int pathIndex = this.shuffleOrder[i];
                    short[] path = this.veinSprites.getExtra(tileCode, pathIndex);
                    if (this.withinRange(posX, posY, path[0], path[1], margin)) {
                        int offX = this.edgeSide(path, true, margin, farEdge, 0);
                        int offY = this.edgeSide(path, true, margin, farEdge, 1);
                        // offX and offY are each -1, 0 or 1, so the target is the neighbour the
                        // far end points into, or the cell itself when that end lies inside.
                        if (this.canFlowInto(cellX, cellY, cellX + offX, cellY + offY)) {
                            piece.cellX = (byte)cellX;
                            piece.cellY = (byte)cellY;
                            piece.posX = (short)posX;
                            piece.posY = (short)posY;
                            piece.setPath(path, (byte)0, false);
                            return true;
                        }
                    } else if (this.withinRange(posX, posY, path[path.length - 2], path[path.length - 1], margin)) {
                        int offX = this.edgeSide(path, false, margin, farEdge, 0);
                        int offY = this.edgeSide(path, false, margin, farEdge, 1);
                        if (this.canFlowInto(cellX, cellY, cellX + offX, cellY + offY)) {
                            piece.cellX = (byte)cellX;
                            piece.cellY = (byte)cellY;
                            piece.posX = (short)posX;
                            piece.posY = (short)posY;
                            piece.setPath(path, (byte)0, true);
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns a new array so transforms never change the base frame's stored path.
     */
    private short[] copyShape(short[] shape) {
        short[] copy = new short[shape.length];

        for (int i = 0; i < shape.length; ++i) {
            copy[i] = shape[i];
        }

        return copy;
    }

    /**
     * Mirrors the x of each (x, y) point across the cell width.
     */
    private void mirrorShapeX(short[] shape, int width, int height) {
        for (int i = 0; i < shape.length; i += 2) {
            shape[i] = (short)(width - shape[i]);
        }

    }

    // Mirrors the side bits of a tile horizontally.
    private int permuteBits(int value) {
        // Swaps the left and right pairs (2 with 7, 3 with 6) and the two bits within the top (0,
        // 1) and bottom (4, 5), so each vein end lands at its mirrored spot; e.g. 4 becomes 128.
        return (value >> 0 & 1) << 1 | (value >> 1 & 1) << 0 | (value >> 2 & 1) << 7 | (value >> 7 & 1) << 2 | (value >> 3 & 1) << 6 | (value >> 6 & 1) << 3 | (value >> 4 & 1) << 5 | (value >> 5 & 1) << 4;
    }

    /**
     * True when tile agrees with each known neighbour on every shared edge: the left neighbour's
     * bit 2 must equal bit 7 here and its bit 3 bit 6, and the top and bottom neighbours are
     * matched the same way. tileAt gives -1 for undecided cells, which are skipped, and 0 outside
     * the board, so no vein may point off the board; fixed cells are never passed as tile.
     */
    private boolean fitsNeighbours(int x, int y, int tile) {
        int tempTile = this.tileAt(x - 1, y);
        if (tempTile >= 0) {
            if (this.hasSide(tempTile, 2) != this.hasSide(tile, 7)) {
                return false;
            }

            if (this.hasSide(tempTile, 3) != this.hasSide(tile, 6)) {
                return false;
            }
        }

        tempTile = this.tileAt(x + 1, y);
        if (tempTile >= 0) {
            if (this.hasSide(tempTile, 7) != this.hasSide(tile, 2)) {
                return false;
            }

            if (this.hasSide(tempTile, 6) != this.hasSide(tile, 3)) {
                return false;
            }
        }

        tempTile = this.tileAt(x, y - 1);
        if (tempTile >= 0) {
            if (this.hasSide(tempTile, 4) != this.hasSide(tile, 1)) {
                return false;
            }

            if (this.hasSide(tempTile, 5) != this.hasSide(tile, 0)) {
                return false;
            }
        }

        tempTile = this.tileAt(x, y + 1);
        if (tempTile >= 0) {
            if (this.hasSide(tempTile, 1) != this.hasSide(tile, 4)) {
                return false;
            }

            if (this.hasSide(tempTile, 0) != this.hasSide(tile, 5)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether a walker may go from (x, y) into (nx, ny). Leaving the board is allowed only from a
     * fixed cell; otherwise the cost must drop strictly, so walkers descend toward the end cell at
     * cost 1.
     */
    private boolean canFlowInto(int x, int y, int nx, int ny) {
        if (!this.inBounds(x, y)) {
            return false;
        } else if (!this.inBounds(nx, ny)) {
            return this.fixed[y][x];
        } else {
            return this.costs[y][x] > this.costs[ny][nx];
        }
    }

    /**
     * The array is created only on the first call, so its length stays as set then; every slot
     * gets a new walker on each call.
     */
    private void allocPieces(int count) {
        if (this.pieces == null) {
            this.pieces = new PathWalker[count];
        }

        for (int i = 0; i < this.pieces.length; ++i) {
            this.pieces[i] = new PathWalker();
        }

    }

    // Numbers the cells reachable from the given cell in the order they are reached.
    private void floodCosts(int x, int y) {
        this.pending = new boolean[this.rows][this.columns];
        // The start cell gets cost 1 and each newly reached cell the next number, in the order the
        // row-major scan finds it; cells below or right of the cell being processed can be handled
        // in the same pass.
        this.costs[y][x] = 1;
        this.pending[y][x] = true;

        int cost = 2;

        while (true) {
            int visited = 0;

            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    if (this.pending[i][j]) {
                        ++visited;
                        int tileIndex = this.tiles[i][j] & 255;
                        if (this.hasSide(tileIndex, 0) || this.hasSide(tileIndex, 1)) {
                            if (this.trySetCost(j, i, 0, -1, cost)) {
                                ++cost;
                            }
                        }

                        if (this.hasSide(tileIndex, 2) || this.hasSide(tileIndex, 3)) {
                            if (this.trySetCost(j, i, 1, 0, cost)) {
                                ++cost;
                            }
                        }

                        if (this.hasSide(tileIndex, 4) || this.hasSide(tileIndex, 5)) {
                            if (this.trySetCost(j, i, 0, 1, cost)) {
                                ++cost;
                            }
                        }

                        if (this.hasSide(tileIndex, 6) || this.hasSide(tileIndex, 7)) {
                            if (this.trySetCost(j, i, -1, 0, cost)) {
                                ++cost;
                            }
                        }

                        this.pending[i][j] = false;
                    }
                }
            }

            // Stops after a pass finds no queued cell; cells never reached keep cost 0.
            if (visited == 0) {
                return;
            }
        }
    }

    private boolean inBounds(int x, int y) {
        // Checks against the tiles array, so it also serves the other grids, which have the same
        // size.
        return y >= 0 && y < this.tiles.length ? x >= 0 && x < this.tiles[0].length : false;
    }

    /**
     * Records sprite frame code and weight under the mask that sides becomes after transform. For
     * frames other than the base it stores transformed copies of every base path in 1/16 pixel
     * units. When two transforms give the same mask, the later call overwrites the earlier entry.
     */
    private void storeTransformedTile(int baseCode, int code, int sides, int weight, int transform) {
        int index = this.transformTile(sides, transform);
        if (code != baseCode) {
            for (int i = 0; i < this.veinSprites.getExtraCount(baseCode); ++i) {
                short[] shape = this.copyShape(this.veinSprites.getExtra(baseCode, i));
                this.transformShape(shape, this.cellWidth << 4, this.cellHeight << 4, transform);
                this.veinSprites.setExtra(code, i, shape);
            }
        }

        this.tileCodes[index] = (byte)code;
        this.tileWeights[index] = (byte)weight;
    }

    private boolean withinRange(int x1, int y1, int x2, int y2, int range) {
        return Math.abs(x2 - x1) <= range && Math.abs(y2 - y1) <= range;
    }

    /**
     * Draws the three-digit counter at the bottom centre, each digit as a short column of its
     * neighbouring digits one line apart. The last wrongDigits digits slide up during the roll: 3
     * pixels per tick at ticks 0 and 1, twice the tick for ticks 2 to 6 (drawn five times with the
     * alternate font, 2 pixels apart), and 20 at tick 7. When blinkTicks passes 7, code advances
     * and updateCode may start the next roll.
     */
    private void drawCodeDisplay(fq g) {
        int x = GameController.screenWidth - this.frameSprite.getWidth(0) >> 1;
        int y = GameController.screenHeight - this.frameSprite.getHeight(0);
        this.frameSprite.drawFrame(g, 0, x, y, 0, 0);
        short[] clip = this.frameSprite.getExtra(0, 0);
        // The rectangle in extra 0 is stored as two corners and passed as origin and size; the
        // call after the loop passes the whole screen.
        g.a(clip[0] + x, clip[1] + y, clip[2] - clip[0], clip[3] - clip[1]);
        short[] digitPos = this.frameSprite.getExtra(0, 1);
        int lineHeight = GameController.fontDigits.getLineHeight();

        for (int i = 0; i < 3; ++i) {
            int digitX = x + digitPos[i + i];
            int digitY = digitPos[i + i + 1] + y;
            // The changing positions are the last wrongDigits ones; e.g. wrongDigits 1 affects
            // only index 2.
            boolean changing = i >= 3 - this.wrongDigits;
            if (changing) {
                if (this.blinkTicks < 2) {
                    digitY -= this.blinkTicks;
                }

                if (this.blinkTicks > 6) {
                    digitY -= this.blinkTicks + 6 + this.blinkTicks;
                } else {
                    digitY -= this.blinkTicks + this.blinkTicks;
                }
            }

            // Subtracting 48 turns the characters '0'..'9' into 0..9.
            int digit = this.code.charAt(i) - 48;
            if (changing && this.blinkTicks >= 2 && this.blinkTicks <= 6) {
                GlyphFont font = GameController.fontDigitsAlt;
                int shakeY = digitY - 4;
                int passes = 5;

                while (passes-- > 0) {
                    for (int j = -1; j <= 2; ++j) {
                        font.drawText(g, this.digitChars, digit + 10 + j, 1, digitX, shakeY + j * lineHeight, 3);
                    }

                    shakeY += 2;
                }
            } else {
                GlyphFont font = GameController.fontDigits;

                for (int j = -1; j <= 2; ++j) {
                    font.drawText(g, this.digitChars, digit + 10 + j, 1, digitX, digitY + j * lineHeight, 3);
                }
            }
        }

        g.a(0, 0, GameController.screenWidth, GameController.screenHeight);
        if (this.wrongDigits != 0) {
            ++this.blinkTicks;
            // The roll lasts 8 frames, and GameController.resetPressState is called on each of
            // them.
            if (this.blinkTicks > 7) {
                this.wrongDigits = 0;
                this.advanceCode();
                this.updateCode();
            }

            GameController.resetPressState();
        }

    }

    // Returns 0 outside the board and -1 for cells not placed yet.
    private int tileAt(int x, int y) {
        return !this.inBounds(x, y) ? 0 : (this.pending != null && !this.pending[y][x] ? -1 : this.tiles[y][x] & 255);
    }

    /**
     * Builds tileCodes and tileWeights from tileTable. Each group stores its base frame and three
     * quarter turns at frames base+0..base+3 with full weight. When the mirror flag is set, four
     * mirrored variants follow at base+4..base+7 with half weight, e.g. 2 becomes 1. Transforms 0
     * and 2 are written last in their sets, and mirrored entries come after rotated ones, so they
     * win when a symmetric mask repeats.
     */
    private void loadTileTable() {
        this.tileCodes = new byte[256];
        this.tileWeights = new byte[256];
        int offset = 0;

        while (offset < this.tileTable.length) {
            int baseCode = this.tileTable[offset + 0];
            int mirrored = this.tileTable[offset + 1];
            int sides = this.tileTable[offset + 2];
            int weight = this.tileTable[offset + 3];
            this.storeTransformedTile(baseCode, baseCode + 3, sides, weight, 6);
            this.storeTransformedTile(baseCode, baseCode + 2, sides, weight, 3);
            this.storeTransformedTile(baseCode, baseCode + 1, sides, weight, 5);
            this.storeTransformedTile(baseCode, baseCode + 0, sides, weight, 0);
            if (mirrored != 0) {
                int halfWeight = weight >> 1;
                this.storeTransformedTile(baseCode, baseCode + 7, sides, halfWeight, 4);
                this.storeTransformedTile(baseCode, baseCode + 6, sides, halfWeight, 1);
                this.storeTransformedTile(baseCode, baseCode + 5, sides, halfWeight, 7);
                this.storeTransformedTile(baseCode, baseCode + 4, sides, halfWeight, 2);
            }

            offset += 4;
        }

        // Mask 0, the empty cell, gets weight 2 so generation can leave gaps.
        this.tileWeights[0] = 2;
        this.weightTotal = 0;

        for (int i = 0; i < 256; ++i) {
            this.weightTotal += this.tileWeights[i];
        }

    }

    private boolean hasSide(int tile, int side) {
        return (1 << side & tile) != 0;
    }

    /**
     * Builds one candidate map and reports whether it is good enough. Start and end cells go in
     * the first and last columns on random rows. Each undecided cell then draws weighted tiles up
     * to 100 times until one fits its decided neighbours, and a cell that fails frees some
     * neighbours at random so they are redrawn. The map is rejected when more than a fifth of the
     * cells are unreachable, e.g. more than 2 on a 4 by 3 board.
     */
    private boolean generateMap() {
        this.tiles = new byte[this.rows][this.columns];
        this.costs = new byte[this.rows][this.columns];
        this.fixed = new boolean[this.rows][this.columns];
        this.pending = new boolean[this.rows][this.columns];
        this.startX = 0;
        this.startY = this.randomBetween(1, this.rows - 1);
        this.endX = this.columns - 1;
        this.endY = this.randomBetween(1, this.rows - 1);
        this.setTile(this.startX, this.startY, (byte)startTypes[CommonUtils.nextPositive() % startTypes.length]);
        // permuteBits makes the end cell's openings the start cell's, mirrored left to right.
        this.setTile(this.endX, this.endY, (byte)this.permuteBits(startTypes[CommonUtils.nextPositive() % startTypes.length]));
        this.solved = false;
        boolean settled = false;

        // The fill repeats until a full pass decides and frees nothing, which leaves every cell
        // decided.
        while (!settled) {
            settled = true;

            for (int i = 0; i < this.rows; ++i) {
                for (int j = 0; j < this.columns; ++j) {
                    if (!this.pending[i][j]) {
                        int attempts = 100;

                        // Each try draws a fresh weighted tile; a success marks the cell decided
                        // and forces another pass.
                        while (attempts-- > 0) {
                            int tile = this.pickWeightedTile();
                            if (this.fitsNeighbours(j, i, tile)) {
                                this.tiles[i][j] = (byte)tile;
                                this.pending[i][j] = true;
                                settled = false;
                                break;
                            }
                        }

                        // hard to fit: free some neighbours so they get chosen again
                        if (attempts <= 0) {
                            this.dropFlagChance(j - 1, i, 150);
                            this.dropFlagChance(j + 1, i, 150);
                            this.dropFlagChance(j, i - 1, 150);
                            this.dropFlagChance(j, i + 1, 150);
                            this.dropFlagChance(j - 1, i - 1, 50);
                            this.dropFlagChance(j - 1, i + 1, 50);
                            this.dropFlagChance(j + 1, i - 1, 50);
                            this.dropFlagChance(j + 1, i + 1, 50);
                            settled = false;
                        }
                    }
                }
            }
        }

        // Costs are numbered from the end cell, so walkers later descend toward it.
        this.floodCosts(this.endX, this.endY);
        int unreachable = this.countUnreachable();
        GameController.traceEvent("inacessible " + unreachable);
        if (unreachable > this.columns * this.rows / 5) {
            return false;
        } else {
            // With pending null, tileAt returns the real tile everywhere, which checkSolved relies
            // on.
            this.pending = null;
            return true;
        }
    }

    /**
     * Walks the masks in order, subtracting each weight from a roll below weightTotal; e.g. with
     * mask 0 at weight 2 and one other mask at weight 1, rolls 0 and 1 give mask 0 and roll 2 the
     * other.
     */
    private int pickWeightedTile() {
        int roll = CommonUtils.nextPositive() % this.weightTotal;

        for (int i = 0; i < 256; ++i) {
            roll -= this.tileWeights[i];
            if (roll < 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Applies transform to a side mask with the same case numbering as transformShape; 0 and other
     * values return the mask unchanged.
     */
    private int transformTile(int tile, int transform) {
        switch (transform) {
            case 1:
                tile = this.rotateLeft2(this.rotateLeft2(this.permuteBits(tile)));
                break;

            case 2:
                tile = this.permuteBits(tile);
                break;

            case 6:
                tile = this.rotateLeft2(tile);
            case 3:
                tile = this.rotateLeft2(tile);
            case 5:
                tile = this.rotateLeft2(tile);
                break;

            case 4:
                tile = this.rotateLeft2(this.rotateLeft2(this.rotateLeft2(this.permuteBits(tile))));
                break;

            case 7:
                tile = this.rotateLeft2(this.permuteBits(tile));
                break;
        }

        return tile;
    }

    private void updateCode() {
        // Starts a roll only when none is running and the counts differ numerically, so "007" and
        // "7" count as equal; comparing code with its next value character by character gives how
        // many digits change.
        if (this.wrongDigits == 0 && Integer.parseInt(GameController.panelText) != Integer.parseInt(this.code)) {
            String next = CommonUtils.offsetPaddedNumber(this.code, 1, 3);
            this.wrongDigits = 0;

            for (int i = 0; i < 3; ++i) {
                if (next.charAt(i) != this.code.charAt(i)) {
                    ++this.wrongDigits;
                }
            }

            this.blinkTicks = 0;
        }

    }

    // Counts tiles that no flow from the fixed tiles reaches; Integer.MAX_VALUE when the map is unusable.
    private int countUnreachable() {
        // Seeds the flow from every fixed cell, and both count as reached from the start.
        this.pending = new boolean[this.rows][this.columns];
        this.reached = new boolean[this.rows][this.columns];

        for (int i = 0; i < this.tiles.length; ++i) {
            for (int j = 0; j < this.tiles[0].length; ++j) {
                if (this.fixed[i][j]) {
                    this.pending[i][j] = true;
                    this.reached[i][j] = true;
                }
            }
        }

        // Each pass lowers the timeout; after 1000 passes the map is treated as unusable.
        int timeout = 1000;

        while (true) {
            --timeout;
            if (timeout <= 0) {
                GameController.traceEvent("inaccessible() hang!!!");
                return Integer.MAX_VALUE;
            }

            int flowCount = 0;

            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    if (this.pending[i][j]) {
                        int tileIndex = this.tiles[i][j] & 255;
                        if (this.hasSide(tileIndex, 0) || this.hasSide(tileIndex, 1)) {
                            if (this.propagateFlow(j, i, 0, -1)) {
                                ++flowCount;
                            }
                        }

                        if (this.hasSide(tileIndex, 2) || this.hasSide(tileIndex, 3)) {
                            if (this.propagateFlow(j, i, 1, 0)) {
                                ++flowCount;
                            }
                        }

                        if (this.hasSide(tileIndex, 4) || this.hasSide(tileIndex, 5)) {
                            if (this.propagateFlow(j, i, 0, 1)) {
                                ++flowCount;
                            }
                        }

                        if (this.hasSide(tileIndex, 6) || this.hasSide(tileIndex, 7)) {
                            if (this.propagateFlow(j, i, -1, 0)) {
                                ++flowCount;
                            }
                        }

                        this.pending[i][j] = false;
                    }
                }
            }

            if (flowCount == 0) {
                break;
            }
        }

        int count = 0;

        for (int i = 0; i < this.tiles.length; ++i) {
            for (int j = 0; j < this.tiles[0].length; ++j) {
                // Only non-empty cells count, so gaps of mask 0 never count against a map.
                if (!this.reached[i][j] && this.tiles[i][j] != 0) {
                    if (this.fixed[i][j]) {
                        return Integer.MAX_VALUE;
                    }

                    ++count;
                }
            }
        }

        this.reached = null;
        return count;
    }

    /**
     * Keeps the edge stacks in step with a rotation in the first or last column. A tile that no
     * longer opens off that edge is popped if its row is on top, and one that now opens is pushed
     * unless already on top; rows below the top are not touched.
     */
    private void updateEdgeStack(int x, int y) {
        int tempTile = this.tiles[y][x] & 255;
        if (x == 0) {
            if (!this.hasSide(tempTile, 6) && !this.hasSide(tempTile, 7)) {
                if (this.startEdge.peek() == y) {
                    this.startEdge.pop();
                }
            } else if (this.startEdge.peek() != y) {
                this.startEdge.push(y);
            }
        }

        if (x == this.columns - 1) {
            if (!this.hasSide(tempTile, 2) && !this.hasSide(tempTile, 3)) {
                if (this.endEdge.peek() == y) {
                    this.endEdge.pop();
                }
            } else if (this.endEdge.peek() != y) {
                this.endEdge.push(y);
            }
        }

    }

    /**
     * Moves code one step; called when a roll finishes.
     */
    private void advanceCode() {
        this.code = CommonUtils.offsetPaddedNumber(this.code, 1, 3);
        GameController.resetPressState();
    }

    /**
     * Turns one cell a quarter turn clockwise and resets the TileScroller that render draws the
     * board into.
     */
    private void rotateTileAt(int x, int y) {
        this.tiles[y][x] = (byte)this.rotateLeft2(this.tiles[y][x] & 255);
        this.buffer.reset();
        GameController.resetPressState();
    }

    /**
     * Marks the puzzle solved when every non-fixed cell fits its neighbours and the tops of both
     * edge stacks are the fixed start and end rows. Solving hides the cursor, puts every walker at
     * the entrance and restarts idleFrames so walkers appear one by one. It then gives award 21
     * for time within its limit, 22 for a rotation count within its limit and 23 for slot index 9
     * or above.
     */
    private void checkSolved() {
        this.solved = false;

        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                if (!this.fixed[i][j] && !this.fitsNeighbours(j, i, this.tiles[i][j] & 255)) {
                    return;
                }
            }
        }

        // The -1 marker fails this test, so a board with no opening on either edge is never
        // solved.
        if (this.startEdge.peek() >= 0 && this.endEdge.peek() >= 0) {
            if (this.fixed[this.startEdge.peek()][0] && this.fixed[this.endEdge.peek()][this.columns - 1]) {
                this.solved = true;
                this.started = false;
                this.resetPieces();
                GameController.idleFrames = 0;
                // The award parameter is multiplied by 1000 to compare with levelTime in
                // milliseconds.
                if (GameController.levelTime.elapsedMillis() <= GameController.getAwardParam(21) * 1000) {
                    GameController.giveAward(21);
                }

                if (Integer.parseInt(GameController.panelText) <= GameController.getAwardParam(22)) {
                    GameController.giveAward(22);
                }

                if (MiniGameMenu.slotIndex >= 9) {
                    GameController.giveAward(23);
                }
            }
        }
    }

    /**
     * The first move only shows the cursor; later moves shift it and clamp it to the board.
     */
    private void moveCursor(int dx, int dy) {
        if (!this.started) {
            this.started = true;
        } else {
            this.cursorX += dx;
            this.cursorY += dy;
            this.cursorX = CommonUtils.clamp(this.cursorX, 0, this.columns - 1);
            this.cursorY = CommonUtils.clamp(this.cursorY, 0, this.rows - 1);
        }

    }

    /**
     * Turns each cell, fixed ones included, by a random number of quarter turns from
     * CommonUtils.randomInRange(0, 4); four turns give back the same mask.
     */
    private void scrambleTiles() {
        for (int i = 0; i < this.tiles.length; ++i) {
            for (int j = 0; j < this.tiles[0].length; ++j) {
                int tempTile = this.tiles[i][j] & 255;
                for (int k = CommonUtils.randomInRange(0, 4); k-- > 0; ) {
                    tempTile = this.rotateLeft2(tempTile);
                }

                this.tiles[i][j] = (byte)tempTile;
            }
        }

    }

    /**
     * Returns every walker to the board entrance.
     */
    private void resetPieces() {
        for (int i = 0; i < this.pieces.length; ++i) {
            this.resetPiece(this.pieces[i], true);
        }

    }

    /**
     * Sets up the level chosen by MiniGameMenu.slotIndex. Order matters: cellWidth must be known
     * before loadTileTable transforms paths in 1/16 cell units, and generateMap must accept a map
     * before scrambleTiles, allocPieces and checkSolved run.
     */
    void startLevel() {
        int levelIndex = MiniGameMenu.slotIndex;
        if (this.buffer == null) {
            this.buffer = new TileScroller(GameController.screenWidth, GameController.screenHeight);
        }

        this.buffer.reset();
        this.buffer.render(8405056);
        byte targetArea = this.levelAreas[levelIndex];
        int[] cellSizes = new int[this.cellScales.length];

        // Cell sizes in pixels, from 240 for scale 1 down to 16 for scale 15.
        for (int i = 0; i < cellSizes.length; ++i) {
            cellSizes[i] = 240 / this.cellScales[i];
        }

        int bestColumns = 0;
        int bestRows = 0;
        int bestCellIndex = 0;
        int bestQ = Integer.MAX_VALUE;

        int halfWidth;
        int halfHeight;
        int columnCount;
        int rowCount;
        int minColumns;
        int minRows;
        int cols;
        int rowsTried;
        // pick the cell size and board size whose cell count is closest to the level's target
        for (int index = 0; index < cellSizes.length; ++index) {
            halfHeight = cellSizes[index] >> 1;
            halfWidth = cellSizes[index] >> 1;
            // Half a cell is kept as margin, and at least 3 columns and rows are tried, and at
            // most 2 columns or 4 rows fewer than fit. For a 480 by 800 screen and target 9, cell
            // size 240 fits 1 column and yields no candidate, while 120 fits 3 by 6 and the 3 by 3
            // board scores 20.
            columnCount = (GameController.screenWidth - halfWidth) / cellSizes[index];
            rowCount = (GameController.screenHeight - halfHeight) / cellSizes[index];
            if ((minColumns = columnCount - 2) < 3) {
                minColumns = 3;
            }

            if ((minRows = rowCount - 4) < 3) {
                minRows = 3;
            }

            for (cols = columnCount; cols >= minColumns; --cols) {
                for (rowsTried = rowCount; rowsTried >= minRows; --rowsTried) {
                    GameController.traceEvent("field " + index + " " + cols + "" + rowsTried + " " + (cols * rowsTried) + " " + targetArea);
                    // Quality adds 20 per step down in cell size, 10 per cell away from the target
                    // and 1 per column-row difference; lower is better and ties keep the first one
                    // found.
                    int quality = index * 20 + Math.abs(cols * rowsTried - targetArea) * 10 + Math.abs(cols - rowsTried);
                    if (quality < bestQ) {
                        GameController.traceEvent("best");
                        bestColumns = cols;
                        bestRows = rowsTried;
                        bestCellIndex = index;
                        bestQ = quality;
                    }
                }
            }
        }

        this.columns = bestColumns;
        this.rows = bestRows;
        GameController.traceEvent("" + targetArea + "" + this.columns * this.rows + " bestQ " + bestCellIndex);
        GameController.initSprites();
        if (this.background == null) {
            // Background scale in 1/1024 units against 1280 by 800, the larger of the two ratios
            // capped at 1024; e.g. 640 by 480 gives max(512, 614) = 614.
            int bgScale = Math.max((GameController.screenWidth << 10) / 1280, (GameController.screenHeight << 10) / 800);
            this.background = SpriteSheet.loadSized("/veinsbg", bgScale > 1024 ? 1024 : bgScale, 1024, false);
        }

        // Loaded only while null, so the cell size, cellWidth and cellHeight from the first call
        // remain for later levels.
        if (this.veinSprites == null) {
            this.veinSprites = SpriteSheet.loadSized("/veins", 2, this.cellScales[bestCellIndex], false);
            this.cellWidth = this.veinSprites.getWidth(0);
            this.cellHeight = this.veinSprites.getHeight(0);
            int scaledWidth = this.cellWidth << 4;
            this.veinSprites.rescaleAll(scaledWidth, 120);
        }

        if (this.frameSprite == null) {
            int frameWidth = GameController.screenWidth;
            int frameHeight = 1280;
            this.frameSprite = SpriteSheet.loadSized("/veinscl", frameWidth, frameHeight, true);
            this.frameSprite.rescaleAll(frameWidth, frameHeight);
        }

        if (this.cellSprites == null) {
            this.cellSprites = new SpriteSheet();
            this.cellSprites.loadSubpixel("/cells", null, 4, 4, this.cellScales[bestCellIndex]);
        }

        this.loadTileTable();

        // Retries until a map passes the unreachable-cell limit, with no cap on attempts.
        while (!this.generateMap()) {
            GameController.traceEvent("--> regenerating map ...");
        }

        // Two walkers per cell.
        this.allocPieces(this.columns * this.rows * 2);
        this.scrambleTiles();
        this.checkSolved();
        GameController.resetPressState();
        this.cursorY = (this.cursorX = 0);
        // -1 marks an empty edge stack for drawEnds and checkSolved.
        this.startEdge.push(-1);
        this.endEdge.push(-1);
        GameController.panelText = "0";
        // The countdown starts negative and timeOver is set once its elapsed value reaches 0;
        // level 0 starts at -60000.
        GameController.countdown.reset(-timeLimits[levelIndex] * 1000);
        GameController.levelTime.reset(0);
        this.code = "000";
        this.blinkTicks = 0;
        this.wrongDigits = 0;
        this.timeOver = false;
        GameController.resetPressState();
        Main.trackPage("/minigames/veins/" + MiniGameMenu.slotIndex);
    }

    /**
     * Draws one frame: background and board into the buffer, the buffer to the screen, then the
     * entrance and exit stubs, walkers when solved, end caps, cursor corners, code display, top
     * bar and any end message. A touch on a cell moves the cursor there and sets pendingAction 16;
     * after the level ends, a touch only sets pendingAction 16.
     */
    void render(fq g) {
        if (this.background != null) {
            int x = GameController.screenWidth - this.background.getWidth(0) >> 1;
            int y = (GameController.screenHeight >> 1) - this.background.getHeight(0);
            this.background.drawTo(this.buffer, 0, x, y, 0, 0);
            this.background.drawTo(this.buffer, 1, x, y + this.background.getHeight(0), 0, 0);
        } else {
            g.a(8405056);
            g.c(0, 0, GameController.screenWidth, GameController.screenHeight);
        }

        if (this.tiles != null) {
            int boardWidth = this.columns * this.cellWidth;
            int boardHeight = this.rows * this.cellHeight;
            int boardX = GameController.screenWidth - boardWidth >> 1;
            int boardY = GameController.screenHeight - boardHeight >> 1;
            this.drawEnds(null, this.buffer, boardX, boardY, 0);
            this.buffer.drawAll(g, 0, 0);
            this.drawEnds(g, null, boardX, boardY, 1);
            if (this.solved) {
                this.drawPieces(g, boardX, boardY);
            }

            this.drawEnds(g, null, boardX, boardY, 2);
            // Cursor corners use frames 80 to 83, clockwise from the top left.
            if (this.started) {
                int cursorLeft = boardX + this.cursorX * this.cellWidth;
                int cursorTop = boardY + this.cursorY * this.cellHeight;
                this.veinSprites.drawFrame(g, 80, cursorLeft, cursorTop, 0, 0);
                this.veinSprites.drawFrame(g, 81, cursorLeft + this.cellWidth, cursorTop, 0, 0);
                this.veinSprites.drawFrame(g, 82, cursorLeft + this.cellWidth, cursorTop + this.cellHeight, 0, 0);
                this.veinSprites.drawFrame(g, 83, cursorLeft, cursorTop + this.cellHeight, 0, 0);
            }

            if (GameController.touchConsumed) {
                if (!this.solved && !this.timeOver) {
                    if (GameController.touchConsumed) {
                        this.started = true;
                        // Touches left of or above the board are rejected first because integer
                        // division rounds toward zero: an offset of -10 with 60-pixel cells would
                        // give cell 0.
                        if (InputHandler.lastX >= boardX && InputHandler.lastY >= boardY) {
                            int cellX = (InputHandler.lastX - boardX) / this.cellWidth;
                            int cellY = (InputHandler.lastY - boardY) / this.cellHeight;
                            if (this.inBounds(cellX, cellY)) {
                                this.cursorX = cellX;
                                this.cursorY = cellY;
                                GameController.pendingAction = 16;
                            }
                        }
                    }
                } else {
                    GameController.touchConsumed = false;
                    GameController.pendingAction = 16;
                }
            }

            this.drawCodeDisplay(g);
            GameController.drawTopBar(g, false);
            if (this.solved) {
                GameController.drawCenteredText(g, CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE"));
                GameController.resetPressState();
            } else if (this.timeOver) {
                GameController.drawCenteredText(g, CommonUtils.getStringFromProperties("timeOver"));
                GameController.resetPressState();
            }

        }
    }

    /**
     * Advances the game one step. The debug flag skips the level, and when solved any input moves
     * on. After time runs out, any input restarts the level and nothing else is handled. Otherwise
     * the countdown and level timer tick first; then input 1, 2, 4 and 8 move the cursor, 16
     * rotates the cursor cell and 64 opens the menu.
     */
    void update() {
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            GameController.advanceSequence();
        } else {
            if (this.solved) {
                if (GameController.pendingInput != 0) {
                    GameController.advanceSequence();
                }
            } else {
                if (this.timeOver) {
                    if (GameController.pendingInput != 0) {
                        this.startLevel();
                    }

                    return;
                }

                if (GameController.countdown.tickNow()) {
                    GameController.countdown.toString();
                    GameController.resetPressState();
                }

                GameController.levelTime.tickNow();
                // countdown began at minus the level's time, so reaching 0 means the time is used
                // up.
                if (!this.timeOver && GameController.countdown.elapsedMillis() >= 0) {
                    this.timeOver = true;
                    GameController.resetPressState();
                }
            }

            switch (GameController.pendingInput) {
                case 1:
                    this.moveCursor(0, -1);
                    break;

                case 2:
                    this.moveCursor(0, 1);
                    break;

                case 4:
                    this.moveCursor(-1, 0);
                    break;

                case 8:
                    this.moveCursor(1, 0);
                    break;

                case 16:
                    switch (CommonUtils.nextPositive() % 3) {
                        case 0:
                            GameController.playSound("turn1");
                            break;

                        case 1:
                            GameController.playSound("turn2");
                            break;

                        case 2:
                            GameController.playSound("turn3");
                    }

                    // The edge stacks must be updated before checkSolved reads their tops;
                    // panelText counts rotations and updateCode starts the digit roll toward it.
                    this.rotateTileAt(this.cursorX, this.cursorY);
                    this.updateEdgeStack(this.cursorX, this.cursorY);
                    GameController.panelText = CommonUtils.offsetPaddedNumber(GameController.panelText, 1, 0);
                    this.updateCode();
                    this.checkSolved();
                    break;

                case 64:
                    GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
            }

        }
    }
}
