package com.evsavio.android.webkit;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.evsavio.android.util.CollectionUtils;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class JSWebView extends WebView {

    private final AtomicBoolean supportsJNI = new AtomicBoolean();
    private final Handler handler;
    
    Runnable initializedCallback;

    public JSWebView(final Context context) {
        super(context);
        // Bound to the main looper, so the client change and the callback run on the main thread
        // whichever thread reported the result.
        handler = new Handler(context.getMainLooper());
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Arguments are inserted verbatim and must already be JavaScript expressions. For example,
     * function "f" with args {"a","b"} gives "(f)(a,b);", and the extra 5 characters cover the
     * parentheses and semicolon.
     */
    public static String buildInvokerForFunctionWithArguments(final String function,
            final String[] args) {
        final String argList = CollectionUtils.join(Arrays.asList(args), ",");
        return new StringBuilder(function.length() + argList.length() + 5)
                .append("(").append(function).append(")(")
                .append(argList)
                .append(");")
                .toString();
    }

    public boolean getSupportsJNI() {
        return supportsJNI.get();
    }
    
    public void initialize() {
        /*
         * The detector is exposed to the page under a randomized name; the page reports
         * its result either through it or through a "native://" URL.
         */
        final SupportsJNIBridge detector = new SupportsJNIBridge(this);
        // nextInt gives a value from 0 to Integer.MAX_VALUE - 1, so the key is always a plain
        // identifier that can be passed as a script argument.
        final String detectorKey = "pc_js_detector_" + new Random().nextInt(Integer.MAX_VALUE);

        final String jsFunction = "function(detector) {"
                + "  if ((typeof navigator) === 'undefined'"
                + "      || (typeof navigator.javaEnabled) === 'undefined'"
                + "      || escape(navigator.javaEnabled.toString()) !== "
                + "'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D') {"
                + "    window.location = 'native://setSupportsJNI?%5Bfalse%5D';"
                + "  } else {"
                + "    detector.setSupportsJNI(true);"
                + "  }"
                + "}";
        final String jsExecutable =
                buildInvokerForFunctionWithArguments(jsFunction, new String[] {detectorKey});

        this.setWebViewClient(new WebViewClientWithJSInterfaceAndControl(detector, jsExecutable));
        this.addJavascriptInterface(detector, detectorKey);

        // The detection script runs once this blank page has finished loading.
        this.loadUrl("about:blank");
    }

    protected void onInitialized() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSWebView.this.setWebViewClient(null);
                if(initializedCallback != null) {
                    initializedCallback.run();
                }
            }
        });
    }

    public void setInitializedCallback(final Runnable callback) {
        this.initializedCallback = callback;
    }

    public void setSupportsJNI(final boolean value) {
        this.supportsJNI.set(value);
        // Every report triggers this, so a second report would run the callback again.
        onInitialized();
    }

    /**
     * Class with a public method accessible via a JS interface. THis is used to allow the JS loaded in the
     * WebView to indicate whether it thinks JNI is supported.
     */
    static class SupportsJNIBridge {

        private final JSWebView view;

        public SupportsJNIBridge(final JSWebView view) {
            this.view = view;
        }

        public void setSupportsJNI(final boolean value) {
            this.view.setSupportsJNI(value);
        }
    }

}
