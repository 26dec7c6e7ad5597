/*
 * Copies an image into an int pixel buffer with an optional 5-pixel border, which load hands to
 * GameScene.drawTinted with the shadow value. draw subtracts the border so x, y mark the image's
 * own top-left corner.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

class Sprite {
    int margin;
    int width;
    int height;
    int[] pixels;

    Sprite() {
    }

    Sprite(fa img, int shadow) {
        load(img, shadow, true);
    }

    void load(fa img, int shadow, boolean useShadow) {
        this.margin = useShadow ? 5 : 0;
        this.pixels = SpriteSheet.toPixelBuffer(img, this.margin);
        this.width = this.margin + this.margin + img.c();
        this.height = this.margin + this.margin + img.b();
        if (useShadow) {
            GameScene.drawTinted(this.pixels, this.width, this.height, shadow);
        }
    }

    void draw(fq g, int x, int y) {
        g.a(this.pixels, 0, this.width, x - this.margin, y - this.margin, this.width, this.height, true);
    }
}
