/*
 * Activity that fills the screen with either an interstitial ad or a plain web page, chosen by the
 * BROWSER extra of the intent that launched it. In ad mode it builds a MiterixAdView from the
 * APP_ID, DIST_ID, OPT_PARAMS and TEST extras and registers itself as the view's internal
 * listener, so the ad can finish it. In browser mode it loads the URL extra in a WebView and
 * finishes on a load error. The back key closes only browser mode; in ad mode it is consumed and
 * ignored.
 */
package com.miterix.api.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.herocraft.game.scrubs.freemium.ActivityInitializer;

public class MiterixFullScreenView extends Activity implements IaInternalListener 
{
	
	/**
	 * Set from the intent in onCreate and read by both back-key handlers.
	 */
	private boolean isBrowser;
	
	@Override
	public void closeFullScreen() {
		finish();	
	}
	
	@Override
    public void onBackPressed() 
	{
		// Not calling super keeps the back button from closing an ad.
		if (isBrowser == true)
			finish();	
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       ActivityInitializer.initialize(this);
        
       RelativeLayout frame = new RelativeLayout(this);
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
       
       Intent i = getIntent();
       isBrowser = i.getBooleanExtra("BROWSER", false);
       
       if (isBrowser == true) {
    	   String url = i.getStringExtra("URL");
    	   // A null url or one that is not http or https ends the activity before any view is
    	   // built.
    	   if (!URLUtil.isNetworkUrl(url)) {
    		   finish();
    		   return;
    	   }
    	   WebView webview = new WebView(this); 
    	   frame.addView(webview, lp); 
    	   WebSettings webSettings = webview.getSettings();
    	   webSettings.setJavaScriptEnabled(true);
    	   webSettings.setPluginState(WebSettings.PluginState.ON);
    	   webSettings.setLoadsImagesAutomatically(true);
    	   webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    	   webSettings.setSaveFormData(false);
    	   webSettings.setSavePassword(false);
    	   webSettings.setAllowFileAccess(false);
    	   webview.loadUrl(url);
    	   webview.setWebViewClient(new WebViewClient() {
    		   @Override
    		   public boolean shouldOverrideUrlLoading(WebView view, String url)
    		   {
    		       // Follows every link inside this WebView instead of handing it to another app.
    		       view.loadUrl(url);
    		       return true;
    		   }
    		   @Override
    		   public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
    	       {
    			   // Any load error closes the whole activity instead of showing an error page.
    			   finish();
    	       }
    		});
    	   
       } else {
    	  MiterixAdView iaview = new MiterixAdView(frame, this, i.getStringExtra("APP_ID"), MiterixAd.IaAdType.Interstitial, 0, i.getStringExtra("DIST_ID"), i.getStringExtra("OPT_PARAMS"), i.getBooleanExtra("TEST", false));
    	  // Lets the ad view call closeFullScreen, which is the ad's way to close this activity
    	  // because back is ignored in this mode.
    	  iaview.setInternalListener(this);
    	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	  iaview.setLayoutParams(params);
    	  frame.addView(iaview);
       }           	
       
       setContentView(frame); 
   }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
	    // A repeat count of 0 reacts only to the first press, not to a held key; back is always
	    // reported as handled.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        if (isBrowser == true) {
	        	finish();		        	
	        }
	        result = true;
	    } else	       
	        result = super.onKeyDown(keyCode, event);
	    
	    return result;
	}
}
