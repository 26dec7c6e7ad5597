package com.evsavio.android.api;

import org.apache.http.HttpResponse;

public interface HTTPResponseHandler {
    /**
     * Called for every status code. Exceptions it throws are logged, not passed to ErrorHandler.
     */
    public void handleResponse(HttpResponse response);
}
