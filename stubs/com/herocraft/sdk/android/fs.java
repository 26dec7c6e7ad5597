// Stand-in for the maker's SDK promotion switch, called once the full version is bought.
package com.herocraft.sdk.android;

public final class fs {
    private fs() {
    }

    /** Full version bought: the stand-in shows no promotions of its own, so there is nothing to switch off. */
    public static void f() {
    }
}
