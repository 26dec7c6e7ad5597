/*
 * Builds and runs the main menu: eight WaveRow buttons cut from the menu sheet, each holding a
 * list of tile values that double as the commands it returns. initButtons lays them out and
 * prepares four press icons, and drawButtons paints the visible ones. handleInput acts on
 * pendingInput codes 16 (activate) and 64 (jump to the last button). Activating spawns a fading
 * icon through EffectPool and schedules the command for ten calls later; when the delay ends,
 * every effect is recycled and the command returned, with -1 returned on all other calls.
 */
import com.herocraft.sdk.android.ef;
import com.herocraft.sdk.android.fq;

class MenuScreen {
    /**
     * Index into buttons of the focused button, kept within 0 to 7 by handleInput.
     */
    int selected;
    SpriteSheet menuImage;
    private WaveRow[] buttons;
    /**
     * Tile value to return once repeatTimer counts down.
     */
    private int pendingCommand;
    /**
     * Calls left before pendingCommand is returned; 0 means nothing is pending.
     */
    private int repeatTimer;
    private Sprite firstIcon;
    private Sprite sixthIcon;
    private Sprite middleIcon;
    private Sprite defaultIcon;

    MenuScreen() {
        this.buttons = new WaveRow[8];
    }

    /**
     * Spawns a type 261 effect for the entry under hitIndex, picking the icon by its tile value.
     * 261 is faded animation 5 plus bit 256, since the icon's own pixel array is passed.
     */
    private void spawnPressEffect(WaveRow button) {
        int buttonType = button.tiles[button.hitIndex];
        int x = button.xs[button.hitIndex] + 0;
        int y = button.ys[button.hitIndex] + 0;
        switch (buttonType) {
            case 2:
            case 3:
            case 4:
            case 5:
                // Centred horizontally on the entry, with y moved up by the sprite margin so the
                // image rather than its border starts at the entry's y.
                EffectPool.spawnFrames(261, middleIcon.pixels, x - (middleIcon.width >> 1), y - middleIcon.margin, middleIcon.width, middleIcon.height, 0, 0);
                return;
            case 6:
                EffectPool.spawnFrames(261, sixthIcon.pixels, x - (sixthIcon.width >> 1), y - sixthIcon.margin, sixthIcon.width, sixthIcon.height, 0, 0);
                return;
            case 0:
            case 1:
                EffectPool.spawnFrames(261, firstIcon.pixels, x - (firstIcon.width >> 1), y - firstIcon.margin, firstIcon.width, firstIcon.height, 0, 0);
                return;
            default:
                EffectPool.spawnFrames(261, defaultIcon.pixels, x - (defaultIcon.width >> 1), y - defaultIcon.margin, defaultIcon.width, defaultIcon.height, 0, 0);
                return;
        }
    }

    /**
     * Expands or collapses the selected button and collapses every other one, so at most one
     * button is expanded.
     */
    private void toggleSelected() {
        WaveRow selectedBt = this.buttons[this.selected];
        selectedBt.reversed = !selectedBt.reversed;
        for (int i = 0; i < this.buttons.length; i++) {
            if (i != this.selected) {
                this.buttons[i].reversed = false;
            }
        }
    }

    void initButtons() {
        int tH = GameController.screenHeight;
        // The sheet is sized to the screen height and 800 or 600 wide, depending on whether the
        // screen is wider than 1000.
        int targetWidth = GameController.screenWidth > 1000 ? 800 : 600;
        this.menuImage = SpriteSheet.loadSized("/menu", tH, targetWidth, true);
        int maxW = this.menuImage.getWidth(6);
        int maxH = this.menuImage.getHeight(6);
        // The gap is screenWidth >> 7 (10 at 1280). The row is centred on the big frame 6 button
        // with two frame-4-wide slots before it, and sits one gap above the bottom edge.
        int startX = (GameController.centerX - (maxW >> 1)) - ((this.menuImage.getWidth(4) + (GameController.screenWidth >> 7)) << 1);
        int startY = (GameController.screenHeight - maxH) - (GameController.screenWidth >> 7);
        int spacing = this.menuImage.getWidth(4) + (GameController.screenWidth >> 7);
        this.buttons[0] = new WaveRow(this, new int[]{5, 8, 9, 10, 11}, startX, startY);
        startX += spacing;
        this.buttons[1] = new WaveRow(this, new int[]{4, 12, 13}, startX, startY);
        startX += spacing;
        // Focus starts on the central frame 6 button.
        this.selected = 2;
        this.buttons[2] = new WaveRow(this, new int[]{6}, startX, startY);
        startX += this.menuImage.getWidth(6) + (GameController.screenWidth >> 7);
        if (!"".equals(ProfileStore.instance.getLinkUrl()) && ProfileStore.instance.getLinkUrl() != null && ProfileStore.instance.getLinkUrl().startsWith("http://") || !ef.u()) {
            if (ef.u()) {
                if (CommonUtils.getStringFromProperties("SOC_ENABLE").equals("1")) {
                    this.buttons[3] = new WaveRow(this, new int[]{3, 15, 16, 17, 18}, startX, startY);
                } else {
                    this.buttons[3] = new WaveRow(this, new int[]{3, 17, 18}, startX, startY);
                }
            } else if (ProfileStore.instance.getLinkUrl() == null || ProfileStore.instance.getLinkUrl().equals("")) {
                if (CommonUtils.getStringFromProperties("SOC_ENABLE").equals("1")) {
                    this.buttons[3] = new WaveRow(this, new int[]{3, 15, 16}, startX, startY);
                } else {
                    this.buttons[3] = new WaveRow(this, new int[]{3}, startX, startY);
                }
            } else if (CommonUtils.getStringFromProperties("SOC_ENABLE").equals("1")) {
                this.buttons[3] = new WaveRow(this, new int[]{3, 15, 16, 17}, startX, startY);
            } else {
                this.buttons[3] = new WaveRow(this, new int[]{3, 17}, startX, startY);
            }
        } else {
            if (CommonUtils.getStringFromProperties("SOC_ENABLE").equals("1")) {
                this.buttons[3] = new WaveRow(this, new int[]{3, 15, 16, 18}, startX, startY);
            } else {
                this.buttons[3] = new WaveRow(this, new int[]{3, 18}, startX, startY);
            }
        }
        startX += spacing;
        this.buttons[4] = new WaveRow(this, new int[]{2}, startX, startY);
        // Buttons 5 and 6 are identical frame 1 buttons in the top-right corner.
        this.buttons[5] = new WaveRow(this, new int[]{1}, GameController.screenWidth - this.menuImage.getWidth(1), 0);
        this.buttons[6] = new WaveRow(this, new int[]{1}, GameController.screenWidth - this.menuImage.getWidth(1), 0);
        int px = (GameController.screenWidth - this.menuImage.getWidth(7)) - (GameController.screenWidth >> 7);
        int py = (GameController.screenHeight - this.menuImage.getHeight(7)) - (GameController.screenWidth >> 7);
        // On screens 240 high or less, the frame 7 button moves up to sit just above the end of
        // the row.
        if (GameController.screenHeight <= 240) {
            px = (startX + this.menuImage.getWidth(4)) - this.menuImage.getWidth(7);
            py = startY - this.menuImage.getHeight(7);
        }
        this.buttons[7] = new WaveRow(this, new int[]{7}, px, py);
        // The press icons are built once here from frames 0, 6, 2 and 14, with shadow value
        // 16777215 passed to Sprite.
        this.firstIcon = new Sprite(this.menuImage.getFrame(0, 0), 16777215);
        this.sixthIcon = new Sprite(this.menuImage.getFrame(6, 0), 16777215);
        this.middleIcon = new Sprite(this.menuImage.getFrame(2, 0), 16777215);
        this.defaultIcon = new Sprite(this.menuImage.getFrame(14, 0), 16777215);
    }

    void drawButtons(fq g) {
        int i = 0;
        // In onlineHorizontal mode all eight buttons are drawn; otherwise the last one (frame 7)
        // is left out.
        if (GameController.onlineHorizontal) {
            while (i < this.buttons.length) {
                // A button whose first tile is 1 is shown only with an account, and button 3 is
                // hidden when it has no extra entries.
                if ((this.buttons[i].tiles[0] != 1 || ProfileStore.instance.getAccount() != null) && ((this.buttons[i].tiles[0] != 3 || this.buttons[i].tiles.length != 1) && this.buttons[i] != null)) {
                    this.buttons[i].draw(g, i);
                }
                i++;
            }
            return;
        }
        while (i < this.buttons.length - 1) {
            if ((this.buttons[i].tiles[0] != 1 || ProfileStore.instance.getAccount() != null) && ((this.buttons[i].tiles[0] != 3 || this.buttons[i].tiles.length != 1) && this.buttons[i] != null)) {
                this.buttons[i].draw(g, i);
            }
            i++;
        }
    }

    int handleInput() {
        int cmd = -1;
        // While a command is pending, the countdown runs and other input is ignored; when it
        // reaches 0, effects are cleared and the command is returned.
        if (this.repeatTimer > 0 && --this.repeatTimer == 0) {
            EffectPool.recycleAll();
            cmd = this.pendingCommand;
        } else if (GameController.pendingInput != 0) {
            WaveRow btn = this.buttons[this.selected];
            switch (GameController.pendingInput) {
                case 16:
                    // Single-entry buttons, and non-first entries of an expanded button, schedule
                    // their tile. The first entry of a multi-entry button toggles its expansion
                    // instead. The press icon is spawned in every case.
                    if (btn.tiles.length <= 1) {
                        spawnPressEffect(btn);
                        this.pendingCommand = btn.tiles[btn.hitIndex];
                        this.repeatTimer = 10;
                        break;
                    } else {
                        spawnPressEffect(btn);
                        if (btn.hitIndex != 0) {
                            this.pendingCommand = btn.tiles[btn.hitIndex];
                            this.repeatTimer = 10;
                            break;
                        } else {
                            toggleSelected();
                            break;
                        }
                    }
                case 64:
                    // 64 targets the last button whatever the current focus is.
                    this.selected = this.buttons.length - 1;
                    spawnPressEffect(this.buttons[this.selected]);
                    this.pendingCommand = this.buttons[this.selected].tiles[this.buttons[this.selected].hitIndex];
                    this.repeatTimer = 10;
                    GameController.resetPressState();
                    break;
            }
            // Keeps focus and hitIndex in range and resets a collapsed button to its first entry.
            this.selected = CommonUtils.clamp(this.selected, 0, this.buttons.length - 1);
            WaveRow btn2 = this.buttons[this.selected];
            btn2.hitIndex = CommonUtils.clamp(btn2.hitIndex, 0, btn2.tiles.length - 1);
            if (!btn2.reversed) {
                btn2.hitIndex = 0;
            }
        }
        return cmd;
    }
}
