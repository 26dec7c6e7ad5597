// Stand-in for the maker's SDK offer error.
package com.herocraft.sdk.android;

public class kw {
    private final String message;

    public kw(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
