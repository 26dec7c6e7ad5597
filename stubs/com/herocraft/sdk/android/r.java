// Stand-in for the maker's SDK application status listener, told by AppCtrl of pause and resume.
package com.herocraft.sdk.android;

public interface r {
    /** the application was paused */
    void a();

    /** the application was resumed */
    void b();
}
