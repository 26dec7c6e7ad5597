/*
 * Base class for background tasks that may throw; subclasses put their work in runWithErrors.
 */
package com.evsavio.android.util;

import android.util.Log;

/**
 * A Runnable whose errors are logged under its tag instead of being thrown.
 */
public abstract class ExceptionLoggingRunnable implements Runnable {

    private final String logTag;

    public ExceptionLoggingRunnable(final String logTag) {
        this.logTag = logTag;
    }

    public abstract void runWithErrors() throws Exception;

    @Override
    public void run() {
        try {
            runWithErrors();
        } catch(final Throwable t) {
            Log.e(logTag, "Error running task " + getClass().getName(), t);
        }
    }
}
