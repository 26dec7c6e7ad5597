/*
 * Animates a stack of menu tiles from a shared start point into a column that grows downward or
 * upward, and reports which tile a touch hits.
 */
import com.herocraft.sdk.android.fq;

class WaveRow {

    final MenuScreen host;

    int[] tiles;

    int[] xs;

    int[] ys;

    int hitIndex;

    boolean reversed;

    WaveRow(MenuScreen menu, int[] tiles, int x, int y) {
        this.host = menu;
        // Every tile starts at the first tile's horizontal centre and y, so the stack unfolds from
        // one spot.
        int startX = (menu.menuImage.getWidth(tiles[0]) >> 1) + x;
        this.tiles = tiles;
        this.xs = new int[tiles.length];
        this.ys = new int[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            this.xs[i] = startX;
            this.ys[i] = y;
        }
    }

    void draw(fq graphics, int index) {
        int curX = this.xs[0];
        int curY = this.ys[0];
        for (int i = 1; i < this.tiles.length; i++) {
            // Reversed stacks each tile above the previous target by its height plus 1; otherwise
            // each sits 1 pixel below, nearly on top.
            if (this.reversed) {
                curY -= this.host.menuImage.getHeight(this.tiles[i]) + 1;
            } else {
                curY++;
            }
            // Presses are reset while any tile is still moving.
            if (!(this.xs[i] == curX && this.ys[i] == curY)) {
                GameController.resetPressState();
            }
            this.xs[i] = CommonUtils.easeTowards(this.xs[i], curX, 40);
            this.ys[i] = CommonUtils.easeTowards(this.ys[i], curY, 40);
        }
        SpriteSheet.padding = 10;
        // Tiles are drawn last to first so tile 0 ends on top; padding 10 is set only for these
        // calls.
        for (int i2 = this.tiles.length - 1; i2 >= 0; i2--) {
            int tile = this.tiles[i2];
            // A drawn tile with a consumed touch selects this row as index on the host and records
            // the tile.
            if (this.host.menuImage.drawFrame(graphics, tile, this.xs[i2], this.ys[i2], 0, 0) && GameController.touchConsumed) {
                this.host.selected = index;
                this.hitIndex = i2;
                GameController.pendingAction = 16;
                GameController.resetPressState();
            }
        }
        SpriteSheet.padding = 0;
    }
}
