package com.evsavio.android.webkit;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicReference;

public class WebViewClientWithJSInterfaceAndControl extends WebViewClientWithJSInterface {
    
    private final AtomicReference<String> pendingControl;

    public WebViewClientWithJSInterfaceAndControl(final Object target, final String pendingControl) {
        this(target, pendingControl, false);
    }

    public WebViewClientWithJSInterfaceAndControl(final Object target, final String pendingControl,
            final boolean debug) {
        super(target, debug);
        this.pendingControl = new AtomicReference<String>(pendingControl);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Atomic take-and-clear, so even repeated or concurrent page-finished events run the
        // control at most once.
        final String control = pendingControl.getAndSet(null);
        if(control != null) {
            if(debug) Log.d("WebViewClientWithJSInterfaceAndControl", logMsgPrefix + "Scheduling execution of JS control");
            final Handler h = new Handler(view.getContext().getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {
                    if(debug) Log.d("WebViewClientWithJSInterfaceAndControl", logMsgPrefix + "Executing JS control [" + control + "]");
                    // The "javascript:" prefix runs the string in the current page; JSWebView
                    // passes an invoker of the form "(function...)(key);".
                    view.loadUrl("javascript:" + control);
                }
            });
        }
    }
}
