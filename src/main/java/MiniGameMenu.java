/*
 * Runs the minigame selection screen: a horizontally scrolling row of six cards, three visible at
 * a time, each showing a game's emoticon and title, drawn tinted when the game is locked. init
 * must run first; it merges the static unlock masks, loads the sprite sheets and lays the cards
 * out for the screen size. Each tick, update reads pendingInput in browsing state 0, eases scrollX
 * toward scrollTarget and advances the open animation, while paint draws the cards and the state 2
 * slot bar and turns taps into card selection. Choosing an unlocked card runs through states 1, 2
 * and 3, ending in the GameController state for that game.
 */
import com.herocraft.sdk.android.fq;

class MiniGameMenu {
    /**
     * One code character per game, at that game's index; unlockByCode maps a character to its bit,
     * and chooseGame stores the chosen game's character in lastCode.
     */
    private static final String RETAIL_CODES = "vmriqp";
    /**
     * Slot picked on the state 2 bar, kept in 0..slotCount by update and shown one-based on the
     * badge.
     */
    static int slotIndex;
    /**
     * Index of the highlighted card, 0 to 5.
     */
    private static int selectedGame;
    /**
     * Pixels the card row is scrolled left; it may leave 0..rowWidth while dragging, then springs
     * back in updateScroll.
     */
    private static int scrollX;
    /**
     * scrollX value that update eases toward; -1 means no target.
     */
    private static int scrollTarget;
    /**
     * Bit i marks game i as completed; init ORs it with unlockedMask, so completed games also
     * count as unlocked.
     */
    static int completedMask = 0;
    static int unlockedMask;
    /**
     * Code character of the last game passed to chooseGame, set before the unlock check.
     */
    static char lastCode = 0;

    private String[] labels;
    private SpriteSheet backSprite;
    private SpriteSheet selectBackSprite;
    private SpriteSheet emoSprite;
    private SpriteSheet emoSpriteLocked;
    private SpriteSheet gamesSprite;
    private SpriteSheet gamesSpriteLocked;
    private int[] itemX;
    private int itemY;
    private int itemWidth;
    private int itemHeight;
    private int gap;
    private int iconOffset;
    private int labelOffset;
    private int rowWidth;
    /**
     * Last drag delta, reused as momentum after the stylus is released.
     */
    private int velocity;
    /**
     * Ticks since leaving state 0, capped at 10; drawGames slides the side cards out by gap per
     * tick.
     */
    private int idleTicks;
    private int slotCount = 9;

    /**
     * Merged unlock bits used for drawing and choosing, fixed when init runs.
     */
    private int unlocked;
    /**
     * 0 is browsing, 1 is opening the chosen card and 2 shows the slot bar; 3 is stored only on
     * the quiz path, where GameController takes over.
     */
    private int state = 0;
    /**
     * Per-game emoticon step drawn over step 0; init loads only these two steps for each game.
     */
    private byte[] frameCounts = new byte[]{3, 3, 3, 3, 5, 3};

    /**
     * Sets the bit whose index is code's position in RETAIL_CODES; once all six low bits (0x3F)
     * are set, award 19 is given on this call and on every later one.
     */
    static void unlockByCode(char code) {
        int i = RETAIL_CODES.indexOf(code);
        if (i < 0)
            GameController.traceEvent("!!! wrong minigame code");
        unlockedMask |= 1 << i;
        if ((unlockedMask & 0x3F) == (0x3F)) GameController.giveAward(19);
    }

    /**
     * Only state 0, state 1 and state 2 for games 0-3 and 5 are stored; the launch paths return
     * early, so state keeps its old value while GameController switches screens.
     */
    private void setState(int st) {
        switch (st) {
            case 0:
            case 1:
                // Restarts the open timer, so going back to state 0 also returns the side cards to
                // their places.
                idleTicks = 0;
                break;
            case 2:
                switch (selectedGame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        slotCount = 9;
                        break;
                    case 4:
                        // Game 4 skips the slot bar and opens the quiz at once.
                        state = 3;
                        GameController.setState(GameController.STATE_QUIZ);
                        return;
                    default:
                        setState(3);
                        return;
                }
                break;
            case 3:
                // Maps each card to its GameController game state; game 4 is handled in case 2 and
                // only reaches the default here.
                switch (selectedGame) {
                    case 0:
                        GameController.setState(GameController.STATE_VEINS);
                        return;
                    case 1:
                        GameController.setState(GameController.STATE_MATCH3);
                        return;
                    case 2:
                        GameController.setState(GameController.STATE_RACE);
                        return;
                    case 3:
                        GameController.setState(GameController.STATE_INJECT);
                        return;
                    case 5:
                        GameController.setState(GameController.STATE_PING);
                        return;
                    default:
                        return;
                }
        }
        state = st;
    }

    /**
     * For an unlocked card, sets a scroll target that puts the selected card in the middle column,
     * then starts the open animation. At 1280x800, itemX[2] is 865, gap 26 and itemSize 426, so
     * scrollTarget = 865 - 13 - 426 = 426 and the card is drawn at x 439, the second column.
     */
    private void chooseGame(int n) {
        lastCode = RETAIL_CODES.charAt(n);
        if (((unlocked >> n) & 1) != 0) {
            int itemSize = itemWidth + gap;
            scrollTarget = itemX[selectedGame] - ((gap) >> 1) - itemSize;
            setState(1);
        } else {
            if (GameController.glowEnabled) {
                if ("-1".equals(GameController.playerAd.getOffer().getCode())) GameController.setState(48);
                else {
                    GameController.showMenu(CommonUtils.getStringFromProperties("buyMinigames") + " " +
                            GameController.replaceAll(CommonUtils.getStringFromProperties("sms_cost"), "[p]", GameController.playerAd.getOffer().getPrice(1)), 28, 100);
                }
            } else
                if (!(GameController.obbeliaEnabled)) {
                    // Without glow or obbelia, the purchase dialog appears only when a profile
                    // exists and its item 0 is unlocked.
                    if (ProfileStore.hasProfile() && ProfileStore.isUnlocked(0))
                     GameController.confirmPurchaseDialog();
                }
        }
    }

    /**
     * Draws the state 2 slot bar centred horizontally at three quarters of the screen height, with
     * the badge showing slotIndex + 1 above its middle and marker frame 13 over the current slot.
     */
    private void drawSlots(fq g) {
        GameController.commonSprites.drawTiled(g, 0, 0, 0, GameController.screenWidth, GameController.screenHeight, 0);

        int barWidth = gamesSprite.getWidth(11);
        int barX = (GameController.screenWidth - barWidth) >> 1;
        int barY = GameController.screenHeight * 3 >> 2;
        int barHeight = gamesSprite.getHeight(11);
        int cellWidth = barWidth / slotCount;
        int halfCell = cellWidth >> 1;
        int badgeHalfHeight = gamesSprite.getHeight(14) >> 1;
        gamesSprite.drawFrame(g, 14, GameController.centerX, barY - badgeHalfHeight, 0, 0);
        GameController.fontScore.drawString(g, String.valueOf(slotIndex + 1), GameController.centerX, barY - badgeHalfHeight, 3);


        gamesSprite.drawFrame(g, 10, barX, barY, 0, 8);
        gamesSprite.drawFrame(g, 11, barX, barY, 0, 0);
        gamesSprite.drawFrame(g, 12, barX + barWidth, barY, 0, 0);

        // The marker sits at slotIndex/slotCount of the bar, e.g. barWidth 900 and slotCount 9 put
        // slot 3 at barX + 300.
        int markerX = barX + slotIndex * barWidth / slotCount;
        gamesSprite.drawFrame(g, 13, markerX, barY, 0, 1);

        int touchX = (GameController.screenWidth - barWidth) >> 1;
        // While the stylus is down, each of the ten cells (slots 0 to 9) is shifted half a cell
        // left so it centres on its marker position, and the first hit becomes slotIndex. With
        // cellWidth 100, slot 3 covers barX + 250 to barX + 350.
        if (InputHandler.stylusHeld || GameController.touchConsumed) {
            g.a(0xff0000);
            for (int i = 0; i < 10; i++) {
                if (SpriteSheet.inRect(InputHandler.lastX, InputHandler.lastY, cellWidth * i + touchX - (halfCell), barY, cellWidth, barHeight, 0)) {
                    slotIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Handles state 0 input: drag and momentum scrolling, keys 4 and 8 that move the highlight,
     * keys 16 and 32 that choose, and 64, which goes back to the main menu.
     */
    private void updateScroll() {
        int itemSize = itemWidth + gap;
        if (InputHandler.stylusHeld) {
            // The drag moves the row directly and is cleared once applied, so each delta counts
            // only once; the last delta becomes the release momentum.
            velocity = InputHandler.dragDeltaX;
            scrollX -= InputHandler.dragDeltaX;
            InputHandler.dragDeltaX = 0;
        } else {
            if (velocity != 0) scrollX -= velocity;
            // Overscroll springs back. Below 0 the offset halves each tick; above rowWidth only
            // the excess halves, e.g. 1378 with rowWidth 1278 becomes 1328. In both cases momentum
            // is damped one extra time.
            if (scrollX < 0) {
                scrollX /= 2;
                velocity = CommonUtils.easeTowards(velocity, 0, 30);
            } else if (scrollX > rowWidth) {
                scrollX = rowWidth + ((scrollX - rowWidth) >> 1);
                velocity = CommonUtils.easeTowards(velocity, 0, 30);
            }
        }
        // Velocity is eased toward 0 every tick, so release momentum dies out.
        velocity = CommonUtils.easeTowards(velocity, 0, 30);
        if (GameController.pendingInput == 4) {
            if (selectedGame > 0) --selectedGame;
        }
        if (GameController.pendingInput == 8) {
            if (selectedGame < 5) ++selectedGame;
        }
        // Scrolls only when the new card lies outside the three visible columns: a card past the
        // left edge lands in the left column, one more than two columns right lands in the right
        // column. At 1280x800, moving to game 3 from scrollX 0 gives a target of 1278 - 852 = 426.
        if (GameController.pendingInput == 4 || GameController.pendingInput == 8) {
            if (scrollX > itemX[selectedGame] - ((gap) >> 1)) scrollTarget = itemX[selectedGame] - ((gap) >> 1);
            if (scrollX < itemX[selectedGame] - ((gap) >> 1) - itemSize * 2)
                scrollTarget = itemX[selectedGame] - ((gap) >> 1) - itemSize * 2;
        }
        if (GameController.pendingInput == 16 || GameController.pendingInput == 32) {
            chooseGame(selectedGame);
        }
        if (GameController.pendingInput == 64) GameController.setState(GameController.STATE_MAIN_MENU);
    }

    /**
     * Draws the six cards shifted by -scrollX, skipping any that are fully off screen, then the
     * three-part title bar and the selected game's label.
     */
    private void drawGames(fq g) {
        for (int i = 0; i < 6; i++) {
            int dx = -scrollX;
            // other cards slide away while the selected one opens
            if (state != 0) {
                if (i < selectedGame) dx += (-gap) * idleTicks;
                if (i > selectedGame) dx += (gap) * idleTicks;
            }

            if (itemX[i] + (dx) + itemWidth < 0 ||
                    itemX[i] + (dx) > GameController.screenWidth) continue;

            g.a(dx, 0);
            SpriteSheet background = (selectedGame == i) ? selectBackSprite : backSprite;
            GameController.drawNinePatch(g, itemX[i], itemY, itemWidth, itemHeight, background, 0, false, false);

            // Locked cards draw from the tinted sheets, which is where init loaded their emoticon
            // frames.
            SpriteSheet targetSpr = emoSprite;
            if (((unlocked >> i) & 1) == 0) targetSpr = emoSpriteLocked;

            targetSpr.drawFrame(g, i, itemX[i] + (itemWidth >> 1) - (iconOffset), itemY + itemHeight - labelOffset, 0, 32);
            // Step 0 is drawn first and the game's frameCounts step over it.
            targetSpr.drawFrame(g, i, itemX[i] + (itemWidth >> 1) - (iconOffset), itemY + itemHeight - labelOffset, frameCounts[i], 32);


            int halfWidth = gamesSprite.getWidth(6) >> 1;
            int halfHeight = gamesSprite.getHeight(6) >> 1;
            targetSpr = gamesSprite;
            if (((unlocked >> i) & 1) == 0) targetSpr = gamesSpriteLocked;

            targetSpr.drawFrame(g, 6, itemX[i] + itemWidth + (labelOffset), itemY + itemHeight, 0, 40);
            targetSpr.drawFrame(g, i, itemX[i] + itemWidth - halfWidth + (labelOffset), itemY + itemHeight - halfHeight, 0, 3);

            g.a(-dx, 0);
        }
        // The title is frames 7, 8 and 9 side by side, centred using frame 7's width for both
        // ends.
        int titleWidth = (gamesSprite.getWidth(7) + gamesSprite.getWidth(8) + gamesSprite.getWidth(7));
        int titleX = (GameController.screenWidth - titleWidth) >> 1;
        gamesSprite.drawFrame(g, 7, titleX, 0, 0, 0);
        titleX += gamesSprite.getWidth(7);
        gamesSprite.drawFrame(g, 8, titleX, 0, 0, 0);
        titleX += gamesSprite.getWidth(8);
        gamesSprite.drawFrame(g, 9, titleX, 0, 0, 0);
        // On 480-pixel-wide screens the label is lifted 5 pixels.
        int titleY = (GameController.screenWidth == 480) ? -5 : 0;


        GameController.fontMain.drawString(g, labels[selectedGame], GameController.centerX, titleY , 1);
    }

    /**
     * Must run before paint and update: fixes unlocked, loads the labels and sprites, and computes
     * the card geometry from the screen size.
     */
    void init() {
        unlocked = unlockedMask | completedMask;

        String[] lines = CommonUtils.splitLines("minigamesMenu");
        labels = new String[lines.length];
        labels[0] = lines[3];
        labels[1] = lines[0];
        labels[2] = lines[1];
        labels[3] = lines[4];
        labels[4] = lines[6];
        labels[5] = lines[2];

        int widthScore = GameController.screenWidth * 100 / 1280;
        int heightScore = GameController.screenHeight * 100 / 800;
        // Scales against 1280x800 along the tighter axis, e.g. 1024x768 gives scaleNum 1024, scaleDen 1280, so
        // cards are 320x480.
        int scaleNum = (widthScore < heightScore) ? GameController.screenWidth : GameController.screenHeight;
        int scaleDen = (widthScore < heightScore) ? 1280 : 800;
        // The emoticon folder reuses the resolution folder name from its third character on, under
        // an /emo prefix.
        final String resFolder = "/emo" + GameController.pickResFolder().substring(2);

        backSprite = SpriteSheet.load(GameController.pickResFolder() + "/mini_back_hero");

        selectBackSprite = SpriteSheet.load(GameController.pickResFolder() + "/mini_back_sel");
        this.gamesSprite = SpriteSheet.load(GameController.pickResFolder() + "/mini_games");
        gamesSpriteLocked = SpriteSheet.loadFull(GameController.pickResFolder() + "/mini_games", ColorTint.swampTint, true, 0, 0, false);

        
        emoSprite = SpriteSheet.loadPreloaded(resFolder + "/emo", false);
        emoSpriteLocked = SpriteSheet.loadFull(resFolder + "/emo", ColorTint.swampTint, false, 0, 0, false);
        // Only steps 0 and frameCounts[i] of unlocked games go into emoSprite, and the next loop
        // puts the locked games' steps into the tinted sheet, so each game's frames load into just
        // the sheet drawGames uses for it.
        for (int i = 0; i < 6; i++) {
            if (((this.unlocked >> i) & 1) != 0) {
                emoSprite.markUsed(i, 0, 1);
                emoSprite.markUsed(i, frameCounts[i], frameCounts[i] + 1);
            }
        }
        emoSprite.loadPending(true, 0, 0, false, 0);


        for (int i = 0; i < 6; i++) {
            if (((this.unlocked >> i) & 1) == 0) {
                emoSpriteLocked.markUsed(i, 0, 1);
                emoSpriteLocked.markUsed(i, frameCounts[i], frameCounts[i] + 1);
            }
        }
        emoSpriteLocked.loadPending(true, 0, 0, false, 0);

        GameController.traceEvent("emo OK");

        // iconOffset is 42 pixels at full scale (3 * 56 / 4), times scaleNum / scaleDen.
        iconOffset = (((scaleNum * 3) * 56) / (scaleDen * 4));
        labelOffset = backSprite.getHeight(9);
        itemWidth = scaleNum * 400 / scaleDen;
        itemHeight = scaleNum * 600 / scaleDen;
        itemX = new int[6];
        itemY = (GameController.screenHeight - itemHeight) >> 1;
        // gap splits the leftover width into three and each card starts half a gap in, so three
        // cards and their gaps fill the width. At 1280x800 (scale 800/800): cards are 400x600, gap
        // is 26, itemX runs 13, 439, 865, 1291 and so on, and rowWidth 1278 scrolls exactly to
        // card 3.
        gap = (GameController.screenWidth - itemWidth * 3) / 3;
        for (int i = 0; i < 6; i++) itemX[i] += (gap >> 1) + i * (gap + itemWidth);
        rowWidth = (itemWidth + gap) * 3;
        setState(0);
    }

    /**
     * Draws the backdrop, particles and cards, plus the slot bar in state 2, then in state 0 maps
     * a tap inside the card row to a card.
     */
    void paint(fq g) {
        GameController.drawBackdrop(g);
        GameController.drawParticles(g);

        drawGames(g);
        if (state == 2) drawSlots(g);

        int itemSize = itemWidth + gap;
        if (GameController.touchConsumed && state == 0 &&
                (InputHandler.lastY >= itemY && InputHandler.lastY < itemY + itemHeight)) {
            // The card is (lastX + scrollX) / itemSize clamped to 0..5, e.g. at 1280x800 a tap at
            // x 500 with scrollX 426 gives 926 / 426 = card 2. Tapping the already selected card
            // sets pendingAction 16.
            int card = CommonUtils.clamp((InputHandler.lastX + scrollX) / itemSize, 0, 5);
           if (selectedGame == card) GameController.pendingAction = 16;
            selectedGame = card;
        }

        GameController.drawNavArrows(g, 0, 2);
        GameController.resetPressState();
    }

    /**
     * Each tick handles state 0 input, easing toward scrollTarget, the slot bar keys in state 2
     * and the open timer; it always returns -1.
     */
    int update() {
        if (state == 0) updateScroll();
        if (scrollTarget != -1) {
            if (scrollTarget != scrollX) {
                // Moves a third of the remaining distance, but at least one pixel, so it lands
                // exactly: a distance of 10 goes 10, 7, 5, 4, 3, 2, 1, 0, and the next tick clears
                // the target to -1.
                int distance = scrollTarget - scrollX;
                int direction = distance < 0 ? -1 : 1;
                int step = distance / 3;
                scrollX += step == 0 ? direction : step;
            } else scrollTarget = -1;
        }
        if (state == 2) {
            // Keys 4 and 8 move the slot, clamped to 0..slotCount.
            if (GameController.pendingInput == 4) {
                --slotIndex;
                if (slotIndex < 0) slotIndex = 0;
            }
            if (GameController.pendingInput == 8) {
                ++slotIndex;
                if (slotIndex > slotCount) slotIndex = slotCount;
            }
            if (GameController.pendingInput == 64) {
                setState(0);
            }
            // Key 32 launches the game through setState(3).
            if (GameController.pendingInput == 32) {
                if (state == 2) setState(3);
                else if (state == 0) setState(1);
            }
        }
        // After 10 ticks in state 1 the slot bar opens, or the quiz starts for game 4. idleTicks
        // stays at 10, so the side cards stay slid out while the bar is shown.
        if (state != 0) {
            if (idleTicks < 10) idleTicks++;
            else {
                if (state != 2) setState(2);
            }
        }
        return -1;
    }

}
