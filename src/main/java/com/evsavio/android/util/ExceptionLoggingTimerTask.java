/*
 * Base class for scheduled tasks that may throw; subclasses put their work in runWithErrors.
 */
package com.evsavio.android.util;

import android.util.Log;

import java.util.TimerTask;

/**
 * A TimerTask whose errors are logged under its tag, so they never cancel its Timer.
 */
public abstract class ExceptionLoggingTimerTask extends TimerTask {

    private final String logTag;

    public ExceptionLoggingTimerTask(final String logTag) {
        this.logTag = logTag;
    }

    public abstract void runWithErrors() throws Exception;

    @Override
    public void run() {
        // An exception escaping TimerTask.run kills the Timer's thread and cancels its other
        // tasks, which this catch prevents.
        try {
            runWithErrors();
        } catch(final Throwable t) {
            Log.e(logTag, "Error running task " + getClass().getName(), t);
        }
    }
}
