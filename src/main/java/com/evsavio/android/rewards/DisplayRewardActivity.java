/*
 * Screen that opens a reward page passed in by URL and reports it to the SDK singleton as
 * displayed.
 */
package com.evsavio.android.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavio.android.PCSingleton;

/**
 * Shows the reward page of the intent's "url" in a WebView and flags it displayed, which clears
 * the pending URL.
 */
public class DisplayRewardActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		// Without a URL there is nothing to show, so the screen closes at once.
		if (url == null) {
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
		PCSingleton singleton = PCSingleton.getInstance();
		// The singleton may not exist yet; the page is then shown without being marked as
		// displayed.
		if (singleton != null) {
			singleton.onRewardDisplayed(url);
		}
	}
}
