/*
 * Receives calls from JavaScript running in the ad's web content and forwards them to the owning
 * MiterixAdView, which does the actual closing, expanding, showing, opening and resizing.
 * Telephone and mail links are handled here directly, by launching the system dialer or mail
 * client from the stored context. Malformed urls are reported back through the view's error path
 * instead of being forwarded. The only state kept is the maximum size given at construction, and
 * it is used only by resize.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

public class IaJavascriptBridge
{
	protected MiterixAdView mIaView;
	protected Context mContext;
	/**
	 * A value of zero or below disables the matching bound in resize; -1 is the default.
	 */
	private int mMaxWidth = -1;
	private int mMaxHeight = -1;

	public IaJavascriptBridge(MiterixAdView iaView, Context iaContext,
			int maxWidth, int maxHeight)
	{
		mIaView = iaView;
		mContext = iaContext;
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}	
	
	/**
	 * Not in use.
	 * @param properties 
	 */
	@JavascriptInterface
	public void activate (String properties)
	{
	}
	
	
	/**
	 * Handles a click by opening the given url.
	 */
	@JavascriptInterface
	public void click (String url, boolean forceInternalBrowser, boolean forceExternalBrowser, boolean isBackPressedEnabled)
	{
		// Delegates to open so that clicks get the same tel:, mailto: and validity checks.
		open(url, forceInternalBrowser, forceExternalBrowser, isBackPressedEnabled);
	}
	
	
	/**
	 * Closes the ad unit.
	 */
	@JavascriptInterface
	public void close ()
	{
		mIaView.close();
	}

	
	/**
	 * Not in use.
	 * @param properties 
	 */
	@JavascriptInterface
	public void deactivate (String properties)
	{
	}

	
	/**
	 * Expands the ad view with the given web page.
	 * 
	 * @param parent - not in use
	 * @param webPage - the page to show
	 * @param expandableProperties - not in use
	 */
	@JavascriptInterface
	public void expand (String parent, String webPage, String expandableProperties)
	{
		mIaView.expand(webPage);
	}
	
	
	/**
	 * Hides the ad view.
	 */
	@JavascriptInterface
	public void hide ()
	{
		mIaView.hide();
	}
	
	/**
	 * Opens the url: tel: in the dialer, mailto: in the mail client,
	 * any other valid url through the ad view.
	 */
	@JavascriptInterface
	public void open (String url, boolean forceInternalBrowser, boolean forceExternalBrowser, boolean isBackPressedEnabled)
	{
		// The prefix check is case-sensitive, so only the lower-case schemes reach the dialer or
		// mail branches.
		if (url.startsWith("tel:"))
		{
			// Open the device default native dialer
			Intent iDialer = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			// The flag is needed because mContext need not be an Activity, and starting an
			// activity from a non-Activity context without it fails.
			iDialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(iDialer);
		} else if (url.startsWith("mailto:"))
		{
			// Open the device default mail client
			Intent iEmail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			iEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(iEmail);
		} else if (!URLUtil.isValidUrl(url))
		{
			mIaView.raiseError("Invalid url", "open");
		} else
		{
			mIaView.open(url, forceInternalBrowser, forceExternalBrowser, isBackPressedEnabled);
		}
	}
	
	/**
	 * Same dispatch as open, but a valid url goes to the view's internal-open path with no browser
	 * flags; the error raised here is still tagged "open".
	 */
	@JavascriptInterface
	public void openInternal (String url)
	{
		if (url.startsWith("tel:"))
		{
			// Open the device default native dialer
			Intent iDialer = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			iDialer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(iDialer);
		} else if (url.startsWith("mailto:"))
		{
			// Open the device default mail client
			Intent iEmail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			iEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(iEmail);
		} else if (!URLUtil.isValidUrl(url))
		{
			mIaView.raiseError("Invalid url", "open");
		} else
		{
			mIaView.openInternal(url);
		}
	}

	/**
	 * Resizes the ad view; raises an error if the maximum size is exceeded.
	 * 
	 * @param w - width
	 * @param h - height
	 */
	@JavascriptInterface
	public void resize (int w, int h)
	{
		// Each bound applies only when it is positive; e.g. with a maximum of 320x50, resize(300,
		// 60) is rejected because 60 > 50, while with mMaxHeight at -1 any height passes.
		if ((mMaxHeight > 0 && h > mMaxHeight) || (mMaxWidth > 0 && w > mMaxWidth))
		{
			mIaView.raiseError("Maximum size exceeded", "resize");
		} else
			mIaView.resize(w, h);
	}

	/**
	 * Shows the ad view.
	 */
	@JavascriptInterface
	public void show ()
	{
		mIaView.show();
	}
}
