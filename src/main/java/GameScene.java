/**
 * The story/level scene. ProfileStore.state holds the one in progress; its two static helpers are
 * shared by the sprites and minigames.
 */
class GameScene {

    /**
     * Puts a soft glow of colour rgb around the opaque pixels of a w x h buffer, in place: the
     * shape is tinted, blurred, thickened and blurred again, and the original is drawn back over it.
     */
    static void drawTinted(int[] pixels, int w, int h, int rgb) {
        int[] original = new int[pixels.length];
        System.arraycopy(pixels, 0, original, 0, pixels.length);
        new ColorTint(rgb, 256, 0).tintPixels(pixels);
        SpriteSheet.blurPixels(pixels, w, h, 4);
        SpriteSheet.fadeAlpha(pixels, 1);
        SpriteSheet.blurPixels(pixels, w, h, 4);
        SpriteSheet.blendPixels(pixels, original);
    }

    /** True the first time a hint is asked for; the hint is then marked as seen in the profile. */
    static boolean markHintSeen(int id) {
        boolean[] flags = ProfileStore.instance.hintFlags;
        if (flags == null || id >= flags.length || flags[id]) {
            return false;
        }
        flags[id] = true;
        return true;
    }
}
