// Stand-in for GetJar's manager (com.getjar.sdk): makes the context; the GetJar service cannot be had.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public final class GetJarManager {
    private GetJarManager() {
    }

    public static GetJarContext createContext(String applicationKey, Context context, ResultReceiver receiver) {
        return new GetJarContext(applicationKey, context);
    }
}
