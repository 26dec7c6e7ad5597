/**
 * Applies a per-channel affine color transform in 8.8 fixed point: each channel becomes (value ×
 * mul >> 8) + add, where 0x100 means a multiplier of one. The presets are shared instances.
 * tintPixels transforms packed ARGB ints in place. filter transforms RGB palette triplets and
 * builds a separate alpha array only when alpha would change.
 */
class ColorTint extends ColorFilter {

    private int mulR;
    private int addR;
    private int mulG;
    private int addG;
    private int mulB;
    private int addB;
    private int mulA;
    private int addA;
    /**
     * Presets made with the three-argument form replace every color with the given RGB and only
     * scale and offset alpha. The eight-argument presets set a multiplier and an offset for each
     * channel.
     */
    static final ColorTint warmTint = new ColorTint(0x191933, 0x0100, 000);
    static final ColorTint nightTint = new ColorTint(0xff0000, 0x0140, -0x40);
    static final ColorTint forestTint = new ColorTint(0x01c0, 0, 0x01c0, 0, 0x01c0, 0, 0x0100, 0);
    static final ColorTint cavernTint = new ColorTint(0x00c0, 0, 0x00c0, 0, 0x00c0, 0, 0x0080, 0);
    static final ColorTint snowTint = new ColorTint(0x0100, 0, 0x0100, 0, 0x0100, 0, 0x00d0, 0);
    static final ColorTint neutralTint = new ColorTint(0xffffff, 0x0140, -0x40);
    static final ColorTint swampTint = new ColorTint(0x0020, 0x0080, 0x0020, 0x0080, 0x0020, 0x0080, 0x0100, 0);
    static final ColorTint dimTint = new ColorTint(0x0010, 0x0080, 0x0010, 0x0080, 0x0010, 0x0080, 0x0040, 0);
    static final ColorTint duskTint = new ColorTint(0x0100, 0, 0x0100, 0, 0x0100, 0, 0x0080, 0);

static final ColorTint redTint = new ColorTint(0xff0000, 0x0400, 000);

    // solid color form
    ColorTint(int rgb, int mul, int add) {
        // All color multipliers are zero, so every output color is exactly this RGB. For example,
        // neutralTint maps alpha 255 to (255 × 0x140 >> 8) − 0x40 = 254, and maps alpha 0 to −64,
        // which clamp raises to 0.
        addR = (rgb >> 16) & 0xff;
        addG = (rgb >> 8) & 0xff;
        addB = (rgb & 0xff);
        mulB = 0;
        mulG = 0;
        mulR = 0;
        // alpha
        mulA = mul;
        addA = add;
    }

    // custom matrix form
    ColorTint(int mr, int ar, int mg, int ag, int mb, int ab, int ma, int aa) {
        mulR = mr;
        mulG = mg;
        mulB = mb;
        mulA = ma;
        addR = ar;
        addG = ag;
        addB = ab;
        addA = aa;
    }

    void tintPixels(int[] bs) {
        for (int n = 0; n < bs.length; ++n) {
            int a = ((bs[n] >> 24) & 0xff);
            int r = ((bs[n] >> 16) & 0xff);
            int g = ((bs[n] >> 8) & 0xff);
            int b = (bs[n] & 0xff);
            // Example: a value of 200 with a multiplier of 0xc0 gives 200 × 192 >> 8 = 150 before
            // the offset is added.
            a = ((a * mulA) >> 8) + addA;
            r = ((r * mulR) >> 8) + addR;
            g = ((g * mulG) >> 8) + addG;
            b = ((b * mulB) >> 8) + addB;
            bs[n] = (clamp(a) << 24) | (clamp(r) << 16)
                    | (clamp(g) << 8) | clamp(b);
        }
    }

    // same as tintPixels but for png palette bytes
    // returns a new alpha channel if alpha is changed
    @Override
    byte[] filter(byte[] bs, int pos, int pixels, int apos, int apixels) {
        byte[] alpha = null;
        // An identity alpha transform (multiplier 0x100, offset 0) leaves alpha null, which tells
        // the caller that no new alpha chunk is needed.
        if (mulA != 0x100 || addA != 0) {
            alpha = new byte[pixels];
        }
        for (int n = 0; n < pixels; ++n, pos += 3) {
            int r = bs[pos + 0] & 0xff;
            int g = bs[pos + 1] & 0xff;
            int b = bs[pos + 2] & 0xff;
            r = ((r * mulR) >> 8) + addR;
            g = ((g * mulG) >> 8) + addG;
            b = ((b * mulB) >> 8) + addB;
            bs[pos + 0] = (byte) clamp(r);
            bs[pos + 1] = (byte) clamp(g);
            bs[pos + 2] = (byte) clamp(b);
            if (alpha != null) {
                int a = 0xff;
                // Entries past the apixels supplied alpha bytes count as opaque 0xff. apos
                // advances only while real alpha bytes are read.
                if (n < apixels) {
                    a = bs[apos++] & 0xff;
                }
                a = ((a * mulA) >> 8) + addA;
                alpha[n] = (byte) clamp(a);
            }
        }
        return alpha;
    }

    @Override
    public String toString() {
        return "(" + mulR + "," + addR + "," + mulG + ","
                + addG + "," + mulB + "," + addB + "," + mulA + "," + addA + ")";
    }
}
