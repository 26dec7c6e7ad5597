/**
 * Base for byte-buffer image filters; clamp limits a channel value to 0..255.
 */
abstract class ColorFilter {
    ColorFilter() {
    }

    abstract byte[] filter(byte[] data, int offset, int length, int width, int height);

    static final int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
