// Stand-in for the maker's SDK command listener (MIDP CommandListener).
package com.herocraft.sdk.android;

public interface fc {
    void a(dx command, hw displayable);
}
