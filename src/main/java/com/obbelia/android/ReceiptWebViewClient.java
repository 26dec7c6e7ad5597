/*
 * Keeps the receipt page in place: every link is handed to another app to open instead of loading
 * inside the receipt.
 */
package com.obbelia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Links in the receipt open in the browser. */
final class ReceiptWebViewClient extends WebViewClient {
	private final ObbeliaActivity activity;

	ReceiptWebViewClient(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			DebugLog.logException(e);
		}
		// Always returns true, so the WebView never loads the link itself, even when no app could
		// open it.
		return true;
	}
}
