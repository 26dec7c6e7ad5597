package com.evsavio.android.webkit;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavio.android.util.MethodCacheByName;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;

public class WebViewClientWithJSInterface extends WebViewClient {
    
    /**
     * Nine characters: the index where the method name begins.
     */
    static final int NATIVE_PREFIX_LENGTH = "native://".length();

    protected final String logMsgPrefix;

    private final Object target;
    private final MethodCacheByName methodCache;
    protected final boolean debug;

    public WebViewClientWithJSInterface(final Object target) {
        this(target, false);
    }

    public WebViewClientWithJSInterface(final Object target, final boolean debug) {
        this.target = target;
        final Class<?> targetClass = target.getClass();
        this.methodCache = new MethodCacheByName(targetClass);
        this.debug = debug;
        // The identity hash tells apart log lines from different targets of the same class.
        this.logMsgPrefix = "[" + targetClass.getName() + "@" + System.identityHashCode(target) + "] - ";
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        boolean result = false;
        if(url.startsWith("native://")) {
            /*
             * Handle this as a JS call to a native method, looked up by name on the
             * target object.
             */
            result = true;
            
            if(debug) Log.d("WebViewClientWithJSInterface", logMsgPrefix + "Received call for native method URL [" + url + "]");

            try {
                final NativeCallUrl nativeUrl = new NativeCallUrl(url);
                final String methodName = nativeUrl.getMethodName();
                // Looked up by name alone; Method.invoke checks the argument count and types and
                // throws if they do not fit.
                final Method method = methodCache.getMethod(methodName);
                if(method == null) {
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Could not find interface method [" + methodName + "]");
                } else {
                    final Object[] arguments = nativeUrl.getArguments();
                    if(debug) Log.d("WebViewClientWithJSInterface", logMsgPrefix + "Invoking method [" + methodName + "] with arguments " + Arrays.toString(arguments) + " in response to native method URL [" + url + "]");
                    // Arguments are the org.json value types, such as Boolean, Integer, Double or
                    // String, so the target method's parameters must accept those.
                    method.invoke(target, arguments);
                }
            } catch(final Throwable t) {
                if(debug) {
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Error invoking native method URL [" + url + "]", t);
                } else {
                    // Without debug, the URL and stack trace are left out of the log.
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Error invoking native method");
                }
            }
        }
        return result;
    }

    /**
     * Parses its URL lazily and caches each part after the first request.
     */
    static class NativeCallUrl {

        private final String url;

        private Object[] arguments;
        private String methodName;
        /**
         * MIN_VALUE means the query has not been searched for yet; indexOf returns only -1 or an
         * index of 9 or more, so the test below is true only before the first search.
         */
        private int queryIndex = Integer.MIN_VALUE;

        NativeCallUrl(final String url) {
            if(!url.startsWith("native://")) throw new IllegalArgumentException("URL [" + url + "] missing native method prefix [native://]");
            this.url = url;
        }

        private final int findQueryIndex() {
            if(queryIndex < -1) {
                queryIndex = url.indexOf('?', NATIVE_PREFIX_LENGTH);
            }
            return queryIndex;
        }

        public String getMethodName() {
            if(methodName == null) {
                final int queryIndex = findQueryIndex();
                methodName = queryIndex == -1
                        ? url.substring(NATIVE_PREFIX_LENGTH)
                        : url.substring(NATIVE_PREFIX_LENGTH, queryIndex);
            }
            return methodName;
        }

        public Object[] getArguments() {
            if(arguments == null) {
                final int queryIndex = findQueryIndex();
                if(queryIndex == -1) {
                    arguments = new Object[0];
                } else {
                    final String argsJSON;
                    try {
                        // URLDecoder also turns '+' into a space; every Java platform must support
                        // UTF-8, so the catch block is not reached in practice.
                        argsJSON = URLDecoder.decode(url.substring(queryIndex + 1), "UTF-8");
                    } catch(final UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        final JSONArray argArray = new JSONArray(argsJSON);
                        final int length = argArray.length();
                        arguments = new Object[length];
                        for(int i = 0; i < length; ++i) arguments[i] = argArray.get(i);
                    } catch(final JSONException e) {
                        // Bad JSON, including JSON that is not an array, becomes an
                        // IllegalArgumentException, which shouldOverrideUrlLoading catches and
                        // logs.
                        throw new IllegalArgumentException("Malformed arguments string [" + argsJSON + "]", e);
                    }
                }
            }
            return arguments;
        }
    }

}
