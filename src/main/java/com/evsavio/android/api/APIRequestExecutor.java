package com.evsavio.android.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.Util;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.util.Base64Coder;
import com.evsavio.android.util.CollectionUtils;
import com.evsavio.android.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An object for submitting requests to an API.
 *
 * To avoid blocking the main thread, subclass and define
 * {@link APIRequestExecutor#submitTask}.
 */
public abstract class APIRequestExecutor {

    /**
     * These strings are sent as request parameter names, so renaming one changes what the server
     * receives.
     */
    public static final String PARAM_DEVICE_TYPE = "device_type";
    public static final String PARAM_LEGACY_DEVICE_ID = "legacy_device_id";
    public static final String PARAM_ANDROID_ID = "android_id";
    public static final String PARAM_TELEPHONY_DEVICE_ID = "telephony_device_id";
    public static final String PARAM_NETWORK_OPERATOR = "network_operator";
    public static final String PARAM_SIM_OPERATOR = "sim_operator";
    public static final String PARAM_PHONE_NUMBER = "phone_number";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_SDK_VERSION = "sdk_version";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_ANDROID_VERSION = "android_version";
    public static final String PARAM_ANDROID_DEVICE_NAME = "android_device_name";
    public static final String PARAM_ANDROID_BUILD_ID = "android_build_id";
    public static final String PARAM_ANDROID_PRODUCT_ID = "android_product_id";
    public static final String PARAM_ANDROID_MANUFACTURER = "android_manufacturer";
    public static final String PARAM_ANDROID_MODEL = "android_model";

    public static final Set<String> STANDARD_PARAMS;
    public static final Set<String> VERBOSE_PARAMS;
    static {
        // Hash sets keep no order, so parameters are appended in no particular order.
        STANDARD_PARAMS = Collections.unmodifiableSet(
                new HashSet<String>(Arrays.asList(
                        PARAM_DEVICE_TYPE,
                        PARAM_LEGACY_DEVICE_ID,
                        PARAM_ANDROID_ID,
                        PARAM_TELEPHONY_DEVICE_ID,
                        PARAM_EMAIL,
                        PARAM_SDK_VERSION
                )));
        // This copy keeps STANDARD_PARAMS unchanged, and the verbose set always contains every
        // standard name.
        Set<String> verboseParams = new HashSet<String>(STANDARD_PARAMS);
        verboseParams.addAll(Arrays.asList(
                PARAM_NETWORK_OPERATOR,
                PARAM_SIM_OPERATOR,
                PARAM_PHONE_NUMBER,
                PARAM_COUNTRY,
                PARAM_LANGUAGE,
                PARAM_ANDROID_VERSION,
                PARAM_ANDROID_DEVICE_NAME,
                PARAM_ANDROID_BUILD_ID,
                PARAM_ANDROID_PRODUCT_ID,
                PARAM_ANDROID_MANUFACTURER,
                PARAM_ANDROID_MODEL
        ));
        VERBOSE_PARAMS = Collections.unmodifiableSet(verboseParams);
    }

    /**
     * Get a collection's parameters for a HTTP request.
     *
     * @param context the Context.
     * @param pairs the collection of NameValuePairs.
     * @param paramNames the names of params to include.
     * @param applicationParams a Map of special application-specific params.
     * @return the same collection as was passed in.
     */
    public static <T extends Collection<NameValuePair>> T addParams(
            Context context,
            T pairs,
            Set<String> paramNames,
            Map<String, String> applicationParams) {
        // Names already in pairs are collected first, so a value the caller supplied always wins
        // over a looked-up one.
        final int numExistingParams = pairs.size();
        // No set is built for an empty collection. The loop below then never runs, so the null is
        // never dereferenced.
        final Set<String> existingParamNames = (numExistingParams == 0) ?
                null :
                new HashSet<String>(numExistingParams);
        for (NameValuePair pair : pairs) {
            existingParamNames.add(pair.getName());
        }
        for (String paramName : paramNames) {
            if (existingParamNames != null &&
                    existingParamNames.contains(paramName)) {
                continue;
            }
            String value;
            if (paramName.equals(PARAM_SDK_VERSION)) {
                value = PCSingleton.SDK_VERSION;
            } else if (paramName.equals(PARAM_LEGACY_DEVICE_ID)) {
                value = ContextUtils.getLegacyDeviceId(context);
            } else if (paramName.equals(PARAM_ANDROID_ID)) {
                value = ContextUtils.getAndroidId(context);
            } else if (paramName.equals(PARAM_TELEPHONY_DEVICE_ID)) {
                value = ContextUtils.getTelephonyDeviceId(context);
            } else if (paramName.equals(PARAM_DEVICE_TYPE)) {
                value = "android";
            } else if (paramName.equals(PARAM_NETWORK_OPERATOR)) {
                value = ContextUtils.getTelephonyManager(context).getNetworkOperatorName();
            } else if (paramName.equals(PARAM_SIM_OPERATOR)) {
                value = ContextUtils.getTelephonyManager(context).getSimOperatorName();
            } else if (paramName.equals(PARAM_PHONE_NUMBER)) {
                value = ContextUtils.getTelephonyManager(context).getLine1Number();
            } else if (paramName.equals(PARAM_EMAIL)) {
                value = ContextUtils.getPrimaryEmail(context);
            } else if (paramName.equals(PARAM_COUNTRY)) {
                value = Locale.getDefault().getCountry();
            } else if (paramName.equals(PARAM_LANGUAGE)) {
                value = Locale.getDefault().getLanguage();
            } else if (paramName.equals(PARAM_ANDROID_VERSION)) {
                // Sent as a decimal string, so API level 8 becomes "8".
                value = Integer.toString(android.os.Build.VERSION.SDK_INT);
            } else if (paramName.equals(PARAM_ANDROID_DEVICE_NAME)) {
                value = android.os.Build.DEVICE;
            } else if (paramName.equals(PARAM_ANDROID_BUILD_ID)) {
                value = android.os.Build.ID;
            } else if (paramName.equals(PARAM_ANDROID_PRODUCT_ID)) {
                value = android.os.Build.PRODUCT;
            } else if (paramName.equals(PARAM_ANDROID_MANUFACTURER)) {
                value = android.os.Build.MANUFACTURER;
            } else if (paramName.equals(PARAM_ANDROID_MODEL)) {
                value = android.os.Build.MODEL;
            } else {
                // Pairs added for earlier names stay in the collection when this throws.
                throw new IllegalArgumentException(
                        "Unrecognized parameter name [" + paramName + "]");
            }
            // A null lookup falls back to applicationParams and then to the empty string, so every
            // requested name gets a non-null value. applicationParams is consulted only for names
            // recognized above.
            if (value == null) {
                value = applicationParams == null ?
                        "" :
                        applicationParams.get(paramName);
                if (value == null) {
                    value = "";
                }
            }
            pairs.add(new BasicNameValuePair(paramName, value));
        }
        return pairs;
    }

    /**
     * Add the "standard" SDK parameters.
     *
     * @param context the Context.
     * @param pairs the collection of NameValuePairs.
     */
    public static <T extends Collection<NameValuePair>> T addStandardParams(
            Context context,
            T pairs) {
        // No application params are passed, so any null lookup is sent as "".
        return addParams(context, pairs, STANDARD_PARAMS, null);
    }

    /**
     * Add the "verbose" SDK parameters.
     *
     * @param context the Context.
     * @param pairs the collection of NameValuePairs.
     */
    public static <T extends Collection<NameValuePair>> T addVerboseParams(
            Context context,
            T pairs) {
        return addParams(context, pairs, VERBOSE_PARAMS, null);
    }

    /**
     * Create an API Request.
     */
    public static HttpUriRequest constructAPIRequest(
            RequestMethod method,
            String appId,
            String path,
            List<? extends NameValuePair> params) {
        // Any method other than DELETE, GET or PUT, including null, is sent as POST.
        final HttpRequestBase request;
        if (method == RequestMethod.DELETE) {
            request = new HttpDelete(path);
        } else if (method == RequestMethod.GET) {
            request = new HttpGet(path);
        } else if (method == RequestMethod.PUT) {
            request = new HttpPut(path);
        } else {
            request = new HttpPost(path);
        }
        request.setHeader("Accept", "application/json");
        // The value is "Basic " followed by the Base64 of the app ID. Debug logging strips exactly
        // that prefix using AUTH_PREFIX_LENGTH.
        if (appId != null) {
            request.setHeader(
                    "Authorization",
                    "Basic " + Base64Coder.encodeString(appId));
        }
        if (params != null) {
            // PUT and POST carry params as a UTF-8 form body. GET and DELETE get them appended to
            // the URI query.
            if (request instanceof HttpEntityEnclosingRequestBase) {
                try {
                    ((HttpEntityEnclosingRequestBase) request).setEntity(
                            new UrlEncodedFormEntity(params, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this is not expected to be
                    // reached.
                    throw new RuntimeException(e);
                }
            } else {
                final String query = Util.buildQuery(params, true);
                // A null query leaves the URI as given.
                if (query != null) {
                    request.setURI(Util.appendQuery(request.getURI(), query));
                }
            }
        }
        return request;
    }

    /**
     * Takes a RequestBuilder which returns the official {@link HttpUriRequest}
     * to use in the API call, an {@link ErrorHandler} for other various errors,
     * a {@link JSONResponseHandler} which is given the JSON from the HTTP
     * response from the API server, and optionally a Runnable callback that
     * will be run on completion, after the handlers have been called.
     */
    public void submitAPIRequest(
            final RequestBuilder requestBuilder,
            ErrorHandler errorHandler,
            JSONResponseHandler jsonHandler,
            Runnable callback) {
        // These are final copies so the anonymous Runnable can capture them.
        final ErrorHandler _errorHandler = errorHandler;
        final JSONResponseHandler _jsonHandler = jsonHandler;
        final Runnable _callback = callback;
        submitTask(new Runnable() {
            @Override
            public void run() {
                HttpUriRequest request = null;
                try {
                    // The builder runs on whatever thread submitTask uses, not on the caller's
                    // thread.
                    request = requestBuilder.buildRequest();
                    if (request == null) {
                        // The null is turned into an exception so the catch below logs it and
                        // still runs the callback.
                        throw new NullPointerException(
                                "Request builder returned null request");
                    }
                    if (debug) {
                        Log.d("PCAPIRequest", request.getMethod() + " " +
                                request.getURI().toString());
                        Header[] authHeaders = request.getHeaders(
                                "Authorization");
                        if (authHeaders.length > 0) {
                            Log.d("PCAPIRequest", "\tApp ID: " +
                                    Base64Coder.decodeString(
                                            authHeaders[0].getValue().substring(
                                                    AUTH_PREFIX_LENGTH)));
                        }
                        if (request instanceof HttpEntityEnclosingRequest) {
                            final HttpEntity entity =
                                    ((HttpEntityEnclosingRequest) request).getEntity();
                            // Only repeatable entities are read for logging, because reading a
                            // one-shot stream here would leave nothing to send.
                            if (entity != null && entity.isRepeatable()) {
                                if (URLEncodedUtils.isEncoded(entity)) {
                                    Log.d("PCAPIRequest", "\tParams: " +
                                            CollectionUtils.join(
                                                    URLEncodedUtils.parse(entity), ", "));
                                } else {
                                    Log.d("PCAPIRequest", "\tBody: " +
                                            EntityUtils.toString(entity));
                                }
                            }
                        }
                    }
                    // On success the HTTP task runs the callback once it is done
                    submitHTTPRequest(
                            httpClient,
                            request,
                            _errorHandler,
                            new APIHTTPResponseHandler(
                                    request.getURI().toString(),
                                    _jsonHandler,
                                    debug),
                            _callback);
                } catch (final Throwable t) {
                    // Failures before the HTTP task is submitted are only logged. errorHandler is
                    // not called for them.
                    try {
                        if (request == null) {
                            Log.e("PCAPIRequest", "Error building request", t);
                        } else {
                            Log.e("PCAPIRequest", "Error submitting request for URL [" +
                                    request.getURI().toString() + "]", t);
                        }
                    } finally {
                        // On this path the callback runs here. On success the HTTP task runs it
                        // instead, so it is never run by both.
                        if (_callback != null) {
                            _callback.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * This is submitted as a second task from inside the first. A single-thread pool queues it
     * behind the current task without waiting on it. The synchronous executor runs it inline.
     */
    protected void submitHTTPRequest(
            final HttpClient client,
            final HttpUriRequest request,
            final ErrorHandler errorHandler,
            final HTTPResponseHandler handler,
            final Runnable callback) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = request.getURI().toString();
                    try {
                        if (debug) {
                            Log.d("PCHTTPRequest", "Making a " + request.getMethod() +
                                " request to: " + url);
                        }
                        final HttpResponse response;
                        try {
                            // Only failures of execute reach errorHandler. HTTP error statuses go
                            // to the response handler.
                            response = client.execute(request);
                        } catch (Exception e) {
                            Log.i("PCHTTPRequest", "Failed to connect to URL [" + url + "]", e);
                            if (errorHandler != null) {
                                errorHandler.handleError(e);
                            }
                            // Returning still runs the callback in the finally below.
                            return;
                        }
                        if (handler != null) {
                            handler.handleResponse(response);
                        }
                    } catch (Throwable t) {
                        // Exceptions from the response handler or from errorHandler are only
                        // logged here and never reach errorHandler.
                        Log.e("PCHTTPRequest", "Error requesting URL [" + url + "]", t);
                    }
                } finally {
                    // Runs whether the request failed, succeeded, or a handler threw.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }

    public void shutdown() {
        // Pooled connections are closed, and later requests through this client fail.
        httpClient.getConnectionManager().shutdown();
    }

    protected abstract Future<?> submitTask(Runnable task);

    protected final HttpClient httpClient;
    protected final boolean debug;

    // Prefix is "Basic "
    static final int AUTH_PREFIX_LENGTH = 6;

    /* Constructors */

    public APIRequestExecutor(HttpClient httpClient, boolean debug) {
        if (httpClient == null) {
            final HttpParams httpParams = new BasicHttpParams();
            // Timeouts are in milliseconds: 30 s to connect and 60 s waiting for data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
            // At most 10 pooled connections are shared across all threads.
            ConnManagerParams.setMaxTotalConnections(httpParams, 10);
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A thread-safe manager is used because tasks may run concurrently on executor
            // threads.
            final ClientConnectionManager connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            this.httpClient = new DefaultHttpClient(connManager, httpParams);
        } else {
            // A supplied client is used as given, and none of the settings above are applied to
            // it.
            this.httpClient = httpClient;
        }
        this.debug = debug;
    }

    /**
     * Parses the body as a JSON object and passes it to the JSON handler only for status 200.
     * Other statuses are logged.
     */
    public static class APIHTTPResponseHandler implements HTTPResponseHandler {

        private final String url;
        private final JSONResponseHandler jsonResponseHandler;
        private final boolean debug;

        protected APIHTTPResponseHandler(
                String url,
                JSONResponseHandler jsonResponseHandler,
                boolean debug) {
            this.url = url;
            this.jsonResponseHandler = jsonResponseHandler;
            this.debug = debug;
        }

        protected boolean getDebug() {
            return debug;
        }

        protected JSONResponseHandler getJSONResponseHandler() {
            return jsonResponseHandler;
        }

        protected String getURL() {
            return url;
        }

        @Override
        public void handleResponse(HttpResponse response) {
            try {
                final InputStream responseInputStream =
                        response.getEntity() == null ?
                                null :
                                response.getEntity().getContent();
                JSONObject json = null;
                if (responseInputStream == null) {
                    Log.i("PCAPIRequest",
                            "Server returned empty response for URL [" + url + "]");
                } else {
                    try {
                        String responseString =
                                IOUtils.inputStreamToString(responseInputStream);
                        JSONTokener responseTokener =
                                new JSONTokener(responseString);
                        // On invalid JSON, json stays null and processing continues to the status
                        // check.
                        json = new JSONObject(responseTokener);
                        if (debug) {
                            Log.d("PCAPIRequest", "JSON response for URL [" +
                                    url + "]: " + json);
                        }
                    } catch (JSONException e) {
                        Log.e("PCAPIRequest", "Server returned invalid JSON for URL [" +
                                url + "]", e);
                    } finally {
                        // The stream is closed whether parsing succeeds or not.
                        responseInputStream.close();
                    }
                }
                final int statusCode = response.getStatusLine().getStatusCode();
                // Status 200 reaches the handler even when json is null from an empty or invalid
                // body.
                if (statusCode == 200) {
                    if (jsonResponseHandler != null) {
                        jsonResponseHandler.handleResponse(json);
                    }
                } else {
                    final StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("REQUEST FOR URL [")
                            .append(url)
                            .append("] FAILED WITH STATUS: ").append(statusCode);
                    switch (statusCode) {
                        case 400:
                            logBuilder.append(" (MISSING REQUIRED PARAM)");
                            break;
                        case 401:
                            logBuilder.append(" (MISSING APP ID)");
                            break;
                    }
                    // This is null unless the body parsed as JSON and has a "message" key.
                    String message = json != null ? json.has("message") ?
                            json.getString("message") : null : null;
                    if (message != null) {
                        logBuilder.append(". SERVER MESSAGE: ").append(message);
                    }
                    Log.i("PCAPIRequest", logBuilder.toString());
                }
            } catch (JSONException e) {
                // Also catches a JSONException thrown by the JSON handler, which is logged and not
                // rethrown.
                Log.e("PCAPIRequest", "Unexpected error processing JSON for URL [" +
                        url + "]", e);
            } catch (IOException e) {
                // I/O failures reach the caller unchanged, without being declared
                throw APIHTTPResponseHandler.<RuntimeException>rethrowUnchecked(e);
            }
        }

        /**
         * T is inferred as RuntimeException at the call site and the cast is erased, so the
         * checked exception is thrown unchanged. The return type only lets callers write throw,
         * since this never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Called on the executor's task thread. Returning null is treated as an error.
     */
    public static interface RequestBuilder {
        public HttpUriRequest buildRequest();
    }

    public static enum RequestMethod {
        /**
         * DELETE and GET send params in the query, while POST and PUT send a form body.
         */
        DELETE, GET, POST, PUT;
    }
}
