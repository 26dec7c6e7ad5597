// Stand-in for the maker's SDK offer listener.
package com.herocraft.sdk.android;

public interface et {
    /** the offer was completed */
    void a(hg result);

    /** the offer failed */
    void a(kw error);
}
