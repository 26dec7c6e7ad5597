package com.evsavio.android.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that receives a JSON response and does some work on it.
 *
 * WARNING! The handlers are called relative to the specific implementation
 * of APIRequestExecutor that is used. For instance,
 * {@link AsyncAPIRequestExecutor} will call all handlers in asynchronous tasks.
 * Handlers that can be called this way are: {@link JSONResponseHandler},
 * {@link ErrorHandler}, and {@link Runnable}. This practice allows for
 * handlers to do long-running work without actually blocking the main
 * thread. UI code should be posted to the main thread.
 */
public interface JSONResponseHandler {
    /**
     * Called only for status 200. json is null for an empty or unparseable body, and a thrown
     * JSONException is only logged.
     */
    void handleResponse(JSONObject json) throws JSONException;
}
