/*
 * Screen that asks the SDK singleton for a shop URL and loads it once the asynchronous callback
 * delivers it. If the SDK is not initialized or no URL comes back, the screen closes.
 */
package com.evsavio.android.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.ShopInitializationHandler;

/**
 * Shows the shop page, whose URL the rewards server gives for the intent's "sourceId", in a
 * WebView; links open inside it. Finishes when no shop URL can be had.
 */
public class ShopActivity extends Activity {
	
	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		PCSingleton singleton = PCSingleton.getInstance();
		if (singleton == null) {
			Log.e("RewardsSdk", "Shop opened before initialization");
			finish();
			return;
		}
		singleton.initializeShop(getIntent().getStringExtra("sourceId"), new ShopInitializationHandler() {
			
			public void onShopInitialized(final String url, Throwable error) {
				// A null URL means failure, and the error may itself be null when there was no
				// response.
				if (url == null) {
					Log.e("RewardsSdk", "Error retrieving shop URL", error);
				}
				// The WebView and finish are touched only on the UI thread, whatever thread calls
				// this handler.
				runOnUiThread(new Runnable() {
					
					public void run() {
						if (url == null) {
							finish();
						} else {
							webView.loadUrl(url);
						}
					}
				});
			}
		});
	}
}
