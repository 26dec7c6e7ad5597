/**
 * Mutable record of one object's kind, placement, box size, flags, grid cell, text and sprite
 * sheet, with package-level fields. toString renders kind, text, source, the two padding values
 * joined by a dash and count, then six of the flags as + or - signs.
 */
class ObjectInfo {
    byte kind;
    short posX;
    short posY;
    short boxWidth;
    short boxHeight;
    boolean hidden;
    boolean locked;
    boolean solid;
    boolean active;
    boolean flipped;
    boolean blocked;
    boolean scaled;
    short gridX;
    short gridY;
    String text;
    String source;
    int count;
    byte padLeft;
    short padRight;
    short width;
    SpriteSheet image;
    boolean visible;

    private static String toSignString(boolean value) {
        return value ? "+" : "-";
    }

    @Override
    public String toString() {
        return "(" + kind + " " + text + " " + source + " " + padLeft + "-" + padRight
                + " " + count + " " + toSignString(hidden) + toSignString(locked)
                + toSignString(solid) + toSignString(active) + toSignString(flipped)
                + toSignString(scaled) + ")";
    }
}
