// Stand-in for the maker's SDK offer request: the offer service cannot be had, so the listener is answered with an error.
package com.herocraft.sdk.android;

import android.content.Context;

public final class hr {
    private hr() {
    }

    public static void a(Context context, Object config, Object items, et listener, String token, String appId) {
        if (listener != null) {
            listener.a(new kw("offers are not available"));
        }
    }
}
