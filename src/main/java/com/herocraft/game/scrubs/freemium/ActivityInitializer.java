/*
 * Sets up each Activity's window as full screen with no title bar.
 */
package com.herocraft.game.scrubs.freemium;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * The app's own setup of each of its Activities, run right after super.onCreate
 * (before any content view): full screen without a title bar, as the game's host Activity.
 */
public final class ActivityInitializer {
    private ActivityInitializer() {
    }

    public static void initialize(Activity activity) {
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
