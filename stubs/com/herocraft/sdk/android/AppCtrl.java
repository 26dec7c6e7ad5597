// Stand-in for the maker's SDK host: the launcher Activity that starts the game's Main and relays pause/resume.
package com.herocraft.sdk.android;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

public class AppCtrl extends e {
    /** the hosting Activity */
    public static AppCtrl context;
    /** the game's canvas, the last ed made */
    static ed view;

    private static final ArrayList<r> listeners = new ArrayList<r>();

    public static void addApplicationStatusListener(r listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeApplicationStatusListener(r listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static r[] listeners() {
        synchronized (listeners) {
            return listeners.toArray(new r[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // a new game: nothing of an earlier one is told about this Activity
        view = null;
        synchronized (listeners) {
            listeners.clear();
        }
        // the game's entry class, created by name as a MIDP host creates its MIDlet
        try {
            Class.forName("Main").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot start the game's Main", ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (r listener : listeners()) {
            listener.a();
        }
        if (view != null) {
            view.d();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (r listener : listeners()) {
            listener.b();
        }
        if (view != null) {
            view.c();
        }
    }

    // Keys that reach the Activity because the canvas has no focus go to the canvas all the same.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (view != null && !view.hasFocus() && view.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (view != null && !view.hasFocus() && view.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
