/*
 * A row of text for ScrollMenu that keeps its font, its text and an optional icon with a frame
 * index, and draws its lines centred inside a given width.
 */
import com.herocraft.sdk.android.fq;

/**
 * A ScrollMenu row of text, used for award texts, dialog texts, quiz answers and speaker names.
 * The icon arguments are kept as given; every caller passes none.
 */
class AwardItem extends MenuItem {
    Object icon;
    int iconFrame;

    AwardItem(GlyphFont font, String text, int align) {
        this(null, 0, font, text, align);
    }

    AwardItem(Object icon, int iconFrame, GlyphFont font, String text, int align) {
        this.icon = icon;
        this.iconFrame = iconFrame;
        this.font = font;
        this.text = text;
    }

    // Lines centred between x and x + w.
    void drawCentre(fq g, int x, int y, int w) {
        // The midpoint x + w/2 is what drawLines gets, so with x = 20 and w = 200 the lines are
        // laid out around 120.
        drawLines(g, x + (w >> 1), y, 17);
    }
}
