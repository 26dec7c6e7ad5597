// Stand-in for the maker's SDK input pre-filter: the stand-in has no overlay of its own, so every event goes to the game.
package com.herocraft.sdk.android;

public final class ag {
    private ag() {
    }

    /** true swallows the key event (phase 0 pressed, 1 released) */
    public static boolean a(int phase, int keyCode) {
        return false;
    }

    /** true swallows the pointer event (phase 0 pressed, 1 released, 2 dragged) */
    public static boolean a(int phase, int x, int y) {
        return false;
    }
}
