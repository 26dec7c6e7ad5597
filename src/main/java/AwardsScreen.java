/*
 * Shows the awards hall: a large scrollable awards picture above a bottom text panel. initAwards
 * loads the sheets and sizes the panel. drawAwards then runs every frame: it scrolls by drag or
 * momentum, draws each award or a lock marker, and turns a tap into a selection. updateDetail
 * reads that selection once through the hasSelection flag and rebuilds the ScrollMenu shown in the
 * panel. The two per-frame methods share the scroll offsets, fling velocity and selection.
 */
import com.herocraft.sdk.android.ef;
import com.herocraft.sdk.android.fq;

public class AwardsScreen {
    private SpriteSheet awardsImage;
    private SpriteSheet interfaceImage;
    private SpriteSheet miscImage;
    private GlyphFont font;
    private ScrollMenu awardList;
    /**
     * Last drag delta per axis, reused as momentum after release and eased down to zero.
     */
    private int flingX;
    private int flingY;
    private int originX;
    private int originY;
    private int viewWidth;
    /**
     * Height of the scrollable map area, the part of the screen above the panel; it is passed as a
     * height, not a y coordinate.
     */
    private int viewTop;
    private int scrollX;
    private int scrollY;
    private int panelHeight;
    /**
     * -1 means no award is highlighted yet.
     */
    private int selectedAward = -1;
    /**
     * Set by a tap in drawAwards and cleared by updateDetail, so the detail list is rebuilt once
     * per new selection.
     */
    private boolean hasSelection;

    void initAwards() {
        this.interfaceImage = SpriteSheet.loadPreloaded(GameController.pickResFolder() + "/interface", false);
        // Frames 12 to 21 are marked before loadAll; the panel frames drawn later (12, 13, 19, 21)
        // are among them.
        for (int i = 12; i <= 21; i++) {
            this.interfaceImage.markUsed(i, 0, Integer.MAX_VALUE);
        }
        this.interfaceImage.loadAll(0);
        this.miscImage = SpriteSheet.loadSized("/awards_misc", 1, 2, false);
        this.awardsImage = SpriteSheet.loadScaled(GameController.getResFolder() + "/awards", 1);
        // Award 0 is flagged unlocked whenever the hall opens, and an unlocked award 0 is excluded
        // from tap selection by the s != 0 test in drawAwards.
        ProfileStore.instance.unlockedFlags[0] = true;
        int framesHeight = this.interfaceImage.getHeight(13) + this.interfaceImage.getHeight(19);
        this.font = GameController.fontLarge;
        int textHeight = this.font.getLineHeight() * 4;
        this.panelHeight = framesHeight + textHeight;
        // If the picture plus the panel is shorter than the screen, the panel grows to fill the
        // gap, e.g. picture 400, panel 150, screen 600 gives panel 200.
        if (this.awardsImage.getHeight(0) + this.panelHeight < GameController.screenHeight) {
            this.panelHeight = GameController.screenHeight - this.awardsImage.getHeight(0);
        }
        this.originX = this.originY = 0;
        this.viewWidth = GameController.screenWidth;
        this.viewTop = GameController.screenHeight - this.panelHeight;
        Main.trackPage("/avardshall");
    }

    void drawAwards(fq g) {
        // While dragging inside the map area the picture follows the finger; the deltas are zeroed
        // after use so the same movement is not applied twice.
        if (InputHandler.stylusHeld && SpriteSheet.inBounds(this.originX, this.originY, this.viewWidth, this.viewTop)) {
            this.scrollX -= InputHandler.dragDeltaX;
            this.scrollY -= InputHandler.dragDeltaY;
            this.flingX = InputHandler.dragDeltaX;
            this.flingY = InputHandler.dragDeltaY;
            InputHandler.dragDeltaY = 0;
            InputHandler.dragDeltaX = 0;
        } else {
            // After release the last delta keeps sliding the view and is eased toward 0 with step
            // 30.
            if (this.flingX != 0) {
                this.scrollX -= this.flingX;
                GameController.resetPressState();
            }
            if (this.flingY != 0) {
                this.scrollY -= this.flingY;
                GameController.resetPressState();
            }
            this.flingX = CommonUtils.easeTowards(this.flingX, 0, 30);
            this.flingY = CommonUtils.easeTowards(this.flingY, 0, 30);
        }
        int maxX = this.awardsImage.getWidth(0);
        int maxY = this.awardsImage.getHeight(0);
        // Scroll range on each axis is 0 to picture size minus view size.
        this.scrollX = CommonUtils.clamp(this.scrollX, 0, maxX - this.viewWidth);
        this.scrollY = CommonUtils.clamp(this.scrollY, 0, maxY - this.viewTop);
        // A tap counts only if it landed in the map area.
        boolean clicked = GameController.touchConsumed && SpriteSheet.inBounds(this.originX, this.originY, this.viewWidth, this.viewTop);
        int nearest = 0;
        int bestDist = Integer.MAX_VALUE;
        // Picks the tapped award. An unlocked award whose drawFrame returns true during a tap is
        // taken with a distance of half of tileSize squared. Otherwise the locked award whose
        // centre is nearest the touch point wins. A later award can still replace an earlier pick
        // if its distance is smaller.
        for (int s = 0; s < this.awardsImage.getSequenceCount(); s++) {
            // x, y are the award's centre in screen coordinates.
            int x = ((this.awardsImage.getLeft(s) - this.scrollX) + (this.awardsImage.getWidth(s) >> 1));
            int y = ((this.awardsImage.getTop(s) - this.scrollY) + (this.awardsImage.getHeight(s) >> 1));
            if (ProfileStore.instance.unlockedFlags[s]) {
                if (this.awardsImage.drawFrame(g, s, -this.scrollX, -this.scrollY, 0, 0) && clicked && s != 0) {
                    bestDist = GameController.tileSize * GameController.tileSize;
                    bestDist >>= 1;
                    nearest = s;
                }
            } else if (clicked) {
                int dx = InputHandler.lastX - x;
                int dy = InputHandler.lastY - y;
                int dist = (dx * dx) + (dy * dy);
                if (dist < bestDist) {
                    bestDist = dist;
                    nearest = s;
                }
            }
            // Locked awards get the lock marker from the misc sheet at their centre.
            if (!ProfileStore.instance.unlockedFlags[s]) {
                this.miscImage.drawFrame(g, 0, x, y, 0, 3);
            }
        }
        // Accepted only under tileSize squared: with tileSize 32, a locked award must be nearer
        // than 32 pixels, while an unlocked hit (512) always passes. touchConsumed is cleared so
        // the tap is not handled again.
        if (clicked && bestDist < GameController.tileSize * GameController.tileSize) {
            this.selectedAward = nearest;
            this.hasSelection = true;
            GameController.touchConsumed = false;
        }
        if (this.selectedAward >= 0) {
            int award = this.selectedAward;
            // Unlocked awards are outlined at their full bounds; locked ones get a 36 by 36 box
            // centred on the marker.
            if (ProfileStore.instance.unlockedFlags[award]) {
                GameController.drawFrame(g, this.awardsImage.getLeft(award) - this.scrollX, this.awardsImage.getTop(award) - this.scrollY, this.awardsImage.getWidth(award), this.awardsImage.getHeight(award), 18);
            } else {
                int centerX = ((this.awardsImage.getLeft(award) - this.scrollX) + (this.awardsImage.getWidth(award) >> 1));
                int top = this.awardsImage.getTop(award) - this.scrollY;
                GameController.drawFrame(g, centerX - 18, ((this.awardsImage.getHeight(award) >> 1) + top) - 18, 36, 36, 0);
            }
        }
        // The panel is drawn after the picture, so it covers the picture's lower part.
        GameController.drawNinePatch(g, 0, GameController.screenHeight - this.panelHeight, GameController.screenWidth, this.panelHeight, this.interfaceImage, 12, true, false);
        if (this.awardList != null) {
            this.awardList.paint(g);
        }
        this.interfaceImage.drawFrame(g, 21, GameController.screenWidth, GameController.screenHeight, 0, 40);
        GameController.drawNavArrows(g, ef.a(1L) ? 4 : -1, 1);
    }

    /**
     * Rebuilds the panel text on a new selection, then reports input: it returns true exactly when
     * pendingInput is 64, and only with rewardReady set does it also clear that flag and call
     * advanceSequence.
     */
    boolean updateDetail() {
        if (this.hasSelection && this.selectedAward >= 0) {
            this.hasSelection = false;
            // Lines come from splitLines on the key aw plus the id, with one extra line appended
            // from the d plus id property.
            String[] lines = CommonUtils.splitLines("aw" + this.selectedAward);
            lines = CommonUtils.resizeStrings(lines, lines.length + 1);
            lines[lines.length - 1] = CommonUtils.getStringFromProperties("d" + this.selectedAward);
            AwardItem[] items = new AwardItem[lines.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new AwardItem(this.font, lines[i], 0);
            }
            this.awardList = new ScrollMenu(items);
            this.awardList.itemSpacing = 1;
            this.awardList.focusIndex = -1;
            int margin = this.interfaceImage.getHeight(13);
            // The list sits inside the panel, inset by 10 margins at each side and one margin at
            // top and bottom, where margin is the height of frame 13.
            this.awardList.layout(margin * 10, (GameController.screenHeight - this.panelHeight) + margin, GameController.screenWidth - (margin * 20), (this.panelHeight - margin) - margin);
            GameController.resetPressState();
        }
        if (GameController.pendingInput != 64 || !GameController.rewardReady) {
            return GameController.pendingInput == 64;
        } else {
            GameController.rewardReady = false;
            GameController.advanceSequence();
            return true;
        }
    }
}
