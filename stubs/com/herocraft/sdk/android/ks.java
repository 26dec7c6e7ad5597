// Stand-in for the maker's SDK record deletion.
package com.herocraft.sdk.android;

public final class ks {
    private ks() {
    }

    /** Deletes the record of that name, if there is one. */
    public static void a(String name) {
        b.file(name).delete();
    }
}
