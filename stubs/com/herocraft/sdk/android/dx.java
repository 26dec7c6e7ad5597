// Stand-in for the maker's SDK command (MIDP Command).
package com.herocraft.sdk.android;

public class dx {
    final String label;
    final int type;
    final int priority;

    public dx(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }
}
