/*
 * Uncaught-exception handler that only logs the thread name and the exception.
 */
package com.evsavio.android.util;

import android.util.Log;

public class LoggingThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Log.e("LoggingThreadExceptionHandler", "Uncaught exception in thread [" + thread.getName() + "]", ex);
    }
}
