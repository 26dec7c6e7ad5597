/*
 * Runs a parts-matching puzzle with three columns of twelve parts each. For every part, the player
 * picks one of three variants from a side panel, and the goal is for column j to hold variant j
 * for every part. A part is chosen by touch in drawParts or by cursor keys through moveCursor and
 * update. The variant is chosen by touch in drawSelection or by key 16; both paths write
 * placement[part][column] and call checkSolution. Sprite frames are variant*12 + part, and
 * slotOrder reshuffles which variant each panel slot offers whenever a part is chosen. init() must
 * run before draw or update.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

class PartsMinigame {
    private int panelWidth;
    private int panelHeight;
    private int slotWidth;
    private int slotHeight;
    /**
     * Space between the panel edge and the slots, and between the slots; half the width the panel
     * has left beside a slot.
     */
    private int slotGap;
    private int panelX;
    private int panelY;
    private int slot1Y;
    private int slot2Y;
    private int slot3Y;
    /**
     * For each variant, the horizontal centre of its part-4 frame; subtracting it lines up that
     * variant's parts on a column's x.
     */
    private int[] slotCenters = new int[3];
    private String[] partNames;
    /**
     * -1 while no part is chosen; otherwise the column (selectedSlot) and part index
     * (selectedPart) being assigned.
     */
    private int selectedSlot = -1;
    private int selectedPart = -1;
    /**
     * Panel slot (0 to 2) that keys highlight while a part is chosen.
     */
    private int choiceIndex;
    /**
     * Variant shown in each panel slot; shuffled in init and on every new part choice.
     */
    private int[] slotOrder = new int[]{0, 1, 2};
    /**
     * placement[part][column] holds the chosen variant, or -1 if none is chosen yet.
     */
    private int[][] placement;
    private SpriteSheet uiSprite;
    private SpriteSheet partsSprite;
    // Part index reached by cursor navigation, by row and column
    private static byte[][] moveTable = new byte[][]{{11, 11, 11}, {7, 4, 8}, {9, 4, 10}, {5, 4, 6}, {2, 2, 3}, {0, 0, 1}};
    private int bottomY;
    /**
     * Screen position of the cursor's part, set by drawParts and used for the hint marker.
     */
    private int targetX;
    private int targetY;
    private int slotX;
    private boolean solved;
    /**
     * Column (0 to 2) and part index that the keyboard cursor points at.
     */
    private int slotCol;
    private int slotRow;
    /**
     * Cursor cell within moveTable.
     */
    private int cursorCol;
    private int cursorRow;
    private boolean showHint;
    /**
     * Smallest squared stylus distance found this frame; draw resets it to Integer.MAX_VALUE
     * before the columns are drawn.
     */
    private int bestDistSq;
    private boolean showWrong;
    /**
     * Number of cells holding their correct variant, counted by checkSolution for the message.
     */
    private int correctCount = 0;
    private boolean allVariantTwo;
    private GlyphFont font;
    private int topMargin = 50;
    private fa[] partImages = null;

    private int centerX(final SpriteSheet spriteSheet, final int frame) {
        return spriteSheet.getLeft(frame) + (spriteSheet.getWidth(frame) >> 1);
    }

    /**
     * While a part is chosen, any direction steps the panel choice, clamped to 0 to 2.
     */
    private void moveCursor(final int dx, final int dy) {
        if (this.selectedPart >= 0) {
            this.choiceIndex += dx;
            this.choiceIndex += dy;
            this.choiceIndex = CommonUtils.clamp(this.choiceIndex, 0, 2);
        }
        else {
            byte previous = PartsMinigame.moveTable[this.cursorRow][this.cursorCol];
            int cursorCol = this.cursorCol + dx;
            final int cursorRow = this.cursorRow + dy;
            // Moving above or below the table is ignored.
            if (cursorRow < 0 || cursorRow >= PartsMinigame.moveTable.length) {
                return;
            }
            // Leaving a row at either side moves to the neighbouring column of parts and wraps the
            // cursor to that row's other end; previous = -1 stops the skip below from firing after
            // a column change.
            if (cursorCol < 0) {
                cursorCol = PartsMinigame.moveTable[cursorRow].length - 1;
                --this.slotCol;
                previous = -1;
            }
            if (cursorCol >= PartsMinigame.moveTable[0].length) {
                ++this.slotCol;
                cursorCol = 0;
                previous = -1;
            }
            this.slotCol = CommonUtils.clamp(this.slotCol, 0, 2);
            this.cursorCol = cursorCol;
            this.cursorRow = cursorRow;
            // Skip cells that point at the same part as before
            if (PartsMinigame.moveTable[this.cursorRow][this.cursorCol] == previous) {
                this.moveCursor(dx, dy);
            }
            else {
                this.slotRow = PartsMinigame.moveTable[this.cursorRow][this.cursorCol];
                this.showHint = true;
            }
        }
    }

    private int centerY(final SpriteSheet spriteSheet, final int frame) {
        return spriteSheet.getTop(frame) + (spriteSheet.getHeight(frame) >> 1);
    }

    /**
     * Shows the three variant icons for the chosen part in the panel, applies a tap on one of
     * them, and marks the part's place in its column while the choice is open.
     */
    private void drawSelection(final fq graphics) {
        final int part = this.selectedPart;
        int highlighted = this.selectedPart;
        final boolean[] hits = new boolean[]{SpriteSheet.inBounds(this.slotX, this.slot1Y, this.slotWidth, this.slotHeight), SpriteSheet.inBounds(this.slotX, this.slot2Y, this.slotWidth, this.slotHeight), SpriteSheet.inBounds(this.slotX, this.slot3Y, this.slotWidth, this.slotHeight)};
        // A press outside all three slots cancels the choice.
        if (InputHandler.stylusPressed && !hits[0] && !hits[1] && !hits[2]) {
            this.selectedPart = -1;
            this.selectedSlot = -1;
            GameController.resetPressState();
            return;
        }
        final int[] slotYs = {this.slot1Y, this.slot2Y, this.slot3Y};
        for (int i = 0; i < 3; ++i) {
            final int frame = this.slotOrder[i] * 12 + part;
            // The key-highlighted slot gets frame 10 behind it, and its frame is remembered for
            // the marker below.
            if (this.showHint && i == this.choiceIndex) {
                this.uiSprite.drawFrame(graphics, 10, this.slotX, slotYs[i], 0, 20);
                highlighted = frame;
            }
            graphics.a(this.partImages[frame], this.slotX + (this.slotWidth >> 1), slotYs[i] + (this.slotHeight >> 1), 3);
            if (hits[i] && InputHandler.stylusPressed) {
                // Clearing the press stops the same touch from being taken as a new part pick.
                this.placement[part][this.selectedSlot] = this.slotOrder[i];
                this.checkSolution();
                this.selectedPart = -1;
                this.selectedSlot = -1;
                InputHandler.stylusPressed = false;
                GameController.resetPressState();
            }
        }
        // Still chosen means no slot was tapped this frame.
        if (this.selectedPart != -1) {
            // Reduces the highlighted frame to a part index from 0 to 11, keeping its variant.
            final int variant = highlighted / 12;
            while (highlighted >= 12) {
                highlighted -= 12;
            }
            final int width = this.uiSprite.getWidth(11);
            // The column's x, minus the variant's centre offset: the same origin drawParts uses to
            // draw an assigned variant, so the marker sits on that part.
            final int x = (GameController.screenWidth - this.panelWidth - width * 2 >> 1) - (this.slotCenters[variant] - width * this.selectedSlot);
            final int y = GameController.screenHeight - this.bottomY >> 1;
            this.uiSprite.drawFrame(graphics, 17, x - this.partsSprite.getAnchorX(highlighted, 4) + (this.partsSprite.getWidth(highlighted) >> 1), y - this.partsSprite.getAnchorY(highlighted, 16) + (this.partsSprite.getHeight(highlighted) >> 1), 0, 0);
        }
    }

    /**
     * Recounts from scratch on every placement: solved needs column j to hold variant j in all 36
     * cells.
     */
    private void checkSolution() {
        this.solved = true;
        this.allVariantTwo = true;
        this.showWrong = false;
        this.correctCount = 0;
        boolean allMisplaced = true;
        for (int i = 0; i < this.placement.length; ++i) {
            for (int j = 0; j < this.placement[0].length; ++j) {
                if (this.placement[i][j] != j) {
                    this.solved = false;
                }
                else {
                    ++this.correctCount;
                }
                // allVariantTwo stays true only when every cell holds variant 2, and only then is
                // GameController.idleFrames reset.
                if (this.placement[i][j] != 2) {
                    this.allVariantTwo = false;
                }
                // allMisplaced stays true only if every cell is filled and none is correct, which
                // earns award 35.
                if (this.placement[i][j] < 0 || this.placement[i][j] == j) {
                    allMisplaced = false;
                }
            }
        }
        if (this.allVariantTwo) {
            GameController.idleFrames = 0;
        }
        if (!this.solved) {
            this.showWrong = true;
        }
        if (allMisplaced) {
            GameController.giveAward(35);
        }
    }

    void init() {
        // Screens narrower than 600 use font3 in both branches.
        if (GameController.screenWidth >= 600) {
            this.font = new GlyphFont("/fonts/font2", 7228488);
        }
        else if (GameController.screenWidth >= 400) {
            this.font = new GlyphFont("/fonts/font3", 7228488);
        }
        else {
            this.font = new GlyphFont("/fonts/font3", 7228488);
        }
        // The smaller ratio of screen to design size (1280 by 800) decides scaling; for example,
        // 1280 by 720 gives 100 and 90, so baseSize 720 and designSize 800.
        final int widthPercent = GameController.screenWidth * 100 / 1280;
        final int heightPercent = GameController.screenHeight * 100 / 800;
        final int baseSize = (widthPercent < heightPercent) ? GameController.screenWidth : GameController.screenHeight;
        final int designSize = (widthPercent < heightPercent) ? 1280 : 800;
        System.out.println("kMul: " + ((widthPercent < heightPercent) ? widthPercent : heightPercent));
        this.uiSprite = SpriteSheet.loadFull("/parts_interface", null, true, baseSize, designSize, true);
        this.partsSprite = SpriteSheet.loadFull("/chastitela", null, true, baseSize, designSize, true);
        // With that example, the margin becomes 50*720/800 = 45.
        this.topMargin = this.topMargin * baseSize / designSize;
        this.panelWidth = this.uiSprite.getWidth(0);
        this.panelX = GameController.screenWidth - this.panelWidth;
        this.slotWidth = this.uiSprite.getWidth(9);
        this.slotHeight = this.uiSprite.getHeight(9);
        this.slotGap = this.panelWidth - this.slotWidth >> 1;
        // Three slots with a gap above, between and below them (four gaps), centred vertically
        // below topMargin.
        this.panelHeight = this.slotHeight * 3 + (this.slotGap << 2);
        this.panelY = this.topMargin + (GameController.screenHeight - this.topMargin - this.panelHeight >> 1);
        this.slotX = this.panelX + this.slotGap;
        this.slot1Y = this.panelY + this.slotGap;
        this.slot2Y = this.slot1Y + this.slotHeight + this.slotGap;
        this.slot3Y = this.slot2Y + this.slotHeight + this.slotGap;
        this.partImages = new fa[36];
        final ImageScaler imageScaler = new ImageScaler(0);
        // Leaves room for 5 pixels of padding on each side of the icon.
        final int maxWidth = this.slotWidth - (this.slotGap << 1) - 10;
        final int maxHeight = this.slotHeight - (this.slotGap << 1) - 10;
        // Build padded, outlined icons of every part, shrunk to fit a slot
        for (int i = 0; i < 36; ++i) {
            int[] pixels;
            int width;
            int height;
            // A frame that doesn't fit is shrunk by the smaller percentage; for example, 200 by
            // 100 with a 150 by 150 limit gives min(75, 150) = 75, so 150 by 75.
            if (!(this.partsSprite.getWidth(i) < maxWidth && this.partsSprite.getHeight(i) < maxHeight)) {
                int scale = maxWidth * 100 / this.partsSprite.getWidth(i);
                final int scaleY = maxHeight * 100 / this.partsSprite.getHeight(i);
                if (scale >= scaleY) {
                    scale = scaleY;
                }
                width = this.partsSprite.getWidth(i) * scale / 100;
                height = scale * this.partsSprite.getHeight(i) / 100;
                pixels = imageScaler.resample(this.partsSprite.getFrame(i, 0), width, height, 0, 0);
            }
            else {
                width = this.partsSprite.getWidth(i);
                height = this.partsSprite.getHeight(i);
                pixels = new int[width * height];
                this.partsSprite.getFrame(i, 0).a(pixels, 0, width, 0, 0, width, height);
            }
            // Padding adds 5 pixels per side, so the sizes grow by 10.
            final int[] padded = SpriteSheet.padPixels(pixels, width, height, 5);
            final int paddedWidth = width + 10;
            final int paddedHeight = height + 10;
            final int[] tinted = new int[padded.length];
            System.arraycopy(padded, 0, tinted, 0, tinted.length);
            // The copy is tinted with a single colour, and the original is then blended over it,
            // so the tint shows only around the part as an outline.
            GameScene.drawTinted(tinted, paddedWidth, paddedHeight, 13233648);
            SpriteSheet.blendPixels(tinted, padded);
            this.partImages[i] = fa.a(tinted, paddedWidth, paddedHeight, true);
        }
        for (int j = 0; j < this.slotCenters.length; ++j) {
            final int frame = j * 12 + 4;
            this.slotCenters[j] = this.partsSprite.getLeft(frame) + (this.partsSprite.getWidth(frame) >> 1);
        }
        // Lowest edge of frame 12 (part 0 of variant 1), used to centre the columns vertically.
        this.bottomY = this.partsSprite.getBottom(12);
        this.placement = new int[12][];
        for (int k = 0; k < this.placement.length; ++k) {
            this.placement[k] = new int[]{-1, -1, -1};
        }
        this.partNames = CommonUtils.splitLines("partsNames");
        // Each new part choice reshuffles this again.
        CommonUtils.shuffleAll(this.slotOrder);
        Main.trackPage("/minigames/parts/" + MiniGameMenu.slotIndex);
    }

    void draw(final fq graphics) {
        graphics.a(10855840);
        graphics.c(0, 0, GameController.screenWidth, GameController.screenHeight);
        // The lower quarter of the screen is filled with tiles of frame 12.
        final int floorY = GameController.screenHeight * 3 / 4;
        this.uiSprite.drawTiled(graphics, 12, 0, floorY, GameController.screenWidth, GameController.screenHeight - floorY, 0);
        GameController.drawNinePatch(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, this.uiSprite, 0, false, false);
        this.uiSprite.drawFrame(graphics, 9, this.slotX, this.slot1Y, 0, 0);
        this.uiSprite.drawFrame(graphics, 9, this.slotX, this.slot2Y, 0, 0);
        this.uiSprite.drawFrame(graphics, 9, this.slotX, this.slot3Y, 0, 0);
        final int width = this.uiSprite.getWidth(11);
        // Columns are spaced by the width of frame 11, starting so the middle column is centred in
        // the space left of the panel.
        int x = GameController.screenWidth - this.panelWidth - width * 2 >> 1;
        final int y = GameController.screenHeight - this.bottomY >> 1;
        // Reset here so drawParts finds the nearest part across all three columns of this frame.
        this.bestDistSq = Integer.MAX_VALUE;
        for (int i = 0; i < 3; ++i) {
            this.uiSprite.drawFrame(graphics, 11, x, y, 0, 1);
            this.uiSprite.drawFrame(graphics, 13, x, y, 0, 1);
            this.partsSprite.drawFrame(graphics, 36, x, y, 0, 1);
            this.drawParts(graphics, i, x, y);
            final int halfLabel = this.font.stringWidth(this.partNames[i]) >> 1;
            graphics.a(x - halfLabel, 0, halfLabel << 1, GameController.screenHeight);
            // The label banner is made of frame 15 tiles across the name's width, with end caps
            // from frames 14 and 16.
            for (int tileX = x - halfLabel; tileX < x + halfLabel; tileX += this.uiSprite.getWidth(15)) {
                this.uiSprite.drawFrame(graphics, 15, tileX, y, 0, 0);
            }
            graphics.a(0, 0, GameController.screenWidth, GameController.screenHeight);
            this.uiSprite.drawFrame(graphics, 14, x - halfLabel, y, 0, 0);
            this.uiSprite.drawFrame(graphics, 16, x + halfLabel, y, 0, 0);
            this.font.drawString(graphics, this.partNames[i], x, y + (this.uiSprite.getHeight(15) >> 1), 3);
            x += width;
        }
        // The panel choice is shown only while a part is chosen; otherwise the cursor's hint
        // marker, if any.
        if (this.selectedPart >= 0 && this.selectedSlot >= 0) {
            this.drawSelection(graphics);
        }
        else if (this.showHint) {
            this.uiSprite.drawFrame(graphics, 17, this.targetX, this.targetY, 0, 0);
        }
        if (this.solved) {
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("levelComplete"));
        }
        if (this.showWrong) {
            // Fills the (%good%) placeholder with correctCount and the (%all%) placeholder with
            // 36.
            GameController.drawCenteredText(graphics, CommonUtils.getStringFromProperties("PartsWrong").substring(0, CommonUtils.getStringFromProperties("PartsWrong").indexOf("(%good%)")) + this.correctCount + CommonUtils.getStringFromProperties("PartsWrong").substring(CommonUtils.getStringFromProperties("PartsWrong").indexOf("(%good%)") + "(%good%)".length(), CommonUtils.getStringFromProperties("PartsWrong").indexOf("(%all%)")) + "36" + CommonUtils.getStringFromProperties("PartsWrong").substring(CommonUtils.getStringFromProperties("PartsWrong").indexOf("(%all%)") + "(%all%)".length(), CommonUtils.getStringFromProperties("PartsWrong").length()));
        }
    }

    private void drawParts(final fq graphics, final int column, final int x, final int y) {
        // Frame hit tests use a 20-pixel padding only while this column is tested, then padding
        // goes back to 0.
        SpriteSheet.padding = 20;
        // Picking happens only on a press while no part is already chosen.
        final boolean canPick = InputHandler.stylusPressed && this.selectedSlot < 0;
        for (int i = 0; i < 12; ++i) {
            final int assigned = this.placement[i][column];
            final int left = x - this.slotCenters[0];
            // Hit test only; picks the part closest to the stylus
            if (this.partsSprite.drawFrame((fq) null, i, left, y, 0, 0) && canPick) {
                final int dx = InputHandler.stylusX - (this.centerX(this.partsSprite, i) + left);
                final int dy = InputHandler.stylusY - (this.centerY(this.partsSprite, i) + y);
                final int distSq = dx * dx + dy * dy;
                // A closer part in a later column replaces an earlier pick, since bestDistSq
                // carries across columns.
                if (distSq < this.bestDistSq) {
                    this.bestDistSq = distSq;
                    this.selectedSlot = column;
                    this.selectedPart = i;
                    CommonUtils.shuffleAll(this.slotOrder);
                }
            }
            // Records where the keyboard cursor's part is drawn, for the hint marker.
            if (this.slotCol == column && this.slotRow == i) {
                this.targetX = this.centerX(this.partsSprite, i) + left;
                this.targetY = this.centerY(this.partsSprite, i) + y;
            }
            if (assigned >= 0) {
                // An assigned variant is drawn over the part, aligned by its own centre offset.
                this.partsSprite.drawFrame(graphics, assigned * 12 + i, x - this.slotCenters[assigned], y, 0, 0);
            }
        }
        SpriteSheet.padding = 0;
        // Once any part was picked this frame, the hint is hidden and the press is used up.
        if (this.bestDistSq != Integer.MAX_VALUE) {
            this.showHint = false;
            InputHandler.stylusPressed = false;
        }
    }

    void update() {
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            GameController.advanceSequence();
        }
        else if (this.solved) {
            // After a solve, waits 300 ms so the completion message shows before the sequence
            // moves on.
            try {
                Thread.sleep(300L);
            }
            catch (InterruptedException ex) {}
            GameController.advanceSequence();
        }
        else {
            // Codes 1, 2, 4 and 8 move the cursor up, down, left and right; 64 leaves to state
            // 100.
            switch (GameController.pendingInput) {
                case 64: {
                    GameController.setState(100);
                    break;
                }
                case 1: {
                    this.moveCursor(0, -1);
                    break;
                }
                case 2: {
                    this.moveCursor(0, 1);
                    break;
                }
                case 4: {
                    this.moveCursor(-1, 0);
                    break;
                }
                case 8: {
                    this.moveCursor(1, 0);
                    break;
                }
                case 16: {
                    // The first press chooses the cursor's part; the next press assigns the
                    // highlighted variant.
                    if (this.selectedPart < 0) {
                        this.selectedSlot = this.slotCol;
                        this.selectedPart = this.slotRow;
                        CommonUtils.shuffleAll(this.slotOrder);
                        break;
                    }
                    this.placement[this.selectedPart][this.selectedSlot] = this.slotOrder[this.choiceIndex];
                    this.checkSolution();
                    this.selectedPart = -1;
                    this.selectedSlot = -1;
                    GameController.resetPressState();
                    break;
                }
            }
        }
    }
}
