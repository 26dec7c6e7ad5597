// Stand-in for GetJar's context object (com.getjar.sdk): holds the application key and the Android context.
package com.getjar.sdk;

import android.content.Context;

public class GetJarContext {
    final String applicationKey;
    final Context androidContext;

    GetJarContext(String applicationKey, Context androidContext) {
        this.applicationKey = applicationKey;
        this.androidContext = androidContext;
    }
}
