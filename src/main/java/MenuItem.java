/*
 * Holds one menu row's text and font, and lays it out by word-wrapping into a private line array,
 * which also sets height. Drawing stacks those lines one font line height apart. setAvailableWidth
 * has to run before drawing, since until then there are no lines and height is 0.
 */
import com.herocraft.sdk.android.fq;

/**
 * One row of a ScrollMenu: text wrapped to the menu's width in a GlyphFont. Once laid out,
 * height holds the row's height (the menu stacks its rows by it).
 */
class MenuItem {
    String text;
    GlyphFont font;
    boolean hidden;
    // a page may not end on a fixed row
    boolean fixed;
    // a selected row is highlighted and takes no focus
    boolean selected;
    int height;
    /**
     * Starts empty, so drawing before layout paints nothing.
     */
    private String[] lines = new String[0];

    // Breaks the text at its line feeds and between words so that no line is wider than available.
    void setAvailableWidth(int available) {
        String[] wrapped = new String[0];
        String[] paragraphs = text == null ? new String[0] : CommonUtils.splitChar(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            String rest = paragraphs[p] == null ? "" : paragraphs[p];
            while (true) {
                int space = rest.indexOf(' ');
                String word = space < 0 ? rest : rest.substring(0, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word is never split: a single word wider than available stays alone on its
                // line, because the width test applies only once the line already has content.
                if (line.length() > 0 && font.stringWidth(joined) > available) {
                    wrapped = CommonUtils.resizeStrings(wrapped, wrapped.length + 1);
                    wrapped[wrapped.length - 1] = line;
                    line = word;
                } else {
                    line = joined;
                }
                if (space < 0) {
                    break;
                }
                rest = rest.substring(space + 1);
            }
            // Each paragraph's last line is always appended, so every paragraph, even an empty
            // one, yields at least one line.
            wrapped = CommonUtils.resizeStrings(wrapped, wrapped.length + 1);
            wrapped[wrapped.length - 1] = line;
        }
        lines = wrapped;
        // E.g. three wrapped lines in a font 12 pixels high give a height of 36.
        height = lines.length * font.getLineHeight();
    }

    // Lines from the left edge of the row.
    void draw(fq g, int x, int y, int w) {
        drawLines(g, x, y, 20);
    }

    /**
     * Line i is drawn at y plus i line heights, with the caller's anchor applied to every line.
     */
    void drawLines(fq g, int x, int y, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], x, y + i * font.getLineHeight(), anchor);
        }
    }
}
