package com.evsavio.android.api;

public interface ErrorHandler {
    /**
     * Receives the exception from client.execute, on the thread running the HTTP task.
     */
    public void handleError(final Throwable t);
}
