/*
 * Web view that loads and shows one ad. The constructor builds the request URL and starts the
 * first fetch. A background thread downloads the markup and posts it to the main thread, where
 * showAd loads it and, for non-interstitial ads, queues a refresh task with the shared scheduler.
 * The bridge's calls post their view work to the main-thread handler. mExpanded, set by expand and
 * cleared by close, keeps refreshed ads from replacing an expanded page.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * An ad: requests the ad markup from the ad host, shows it with the
 * javascript bridge attached, refreshes it after the interval the host
 * gives (Refresh header, seconds) and carries out the bridge's calls.
 */
public class MiterixAdView extends WebView
{
	/** Name under which the ad page reaches the bridge. */
	protected static final String BRIDGE_NAME = "miterix";

	private RelativeLayout mParent;
	private Context mContext;
	private String mAppId;
	private MiterixAd.IaAdType mAdType;
	/**
	 * Sent as the shape parameter of the ad request.
	 */
	private int mAdShapeCode;
	private String mDistId;
	/**
	 * Appended to the request URL as is.
	 */
	private String mOptParams;
	private boolean mTest;
	private String mRequestUrl;
	/**
	 * Read and written only inside runnables posted to mHandler, so on the main thread.
	 */
	private boolean mExpanded;
	/**
	 * When set, close asks this listener to close the full-screen host instead of hiding the view.
	 */
	private IaInternalListener mListener;
	/**
	 * Bound to the main Looper, so everything posted here runs on the UI thread, as WebView calls
	 * must.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public MiterixAdView(RelativeLayout parent, Context context, String appID,
			MiterixAd.IaAdType adType, int adShapeCode, String distID,
			String optParams, boolean test)
	{
		super(context);
		mParent = parent;
		mContext = context;
		mAppId = appID;
		mAdType = adType;
		mAdShapeCode = adShapeCode;
		mDistId = distID;
		mOptParams = optParams;
		mTest = test;

		getSettings().setJavaScriptEnabled(true);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		addJavascriptInterface(new IaJavascriptBridge(this, context,
				dm.widthPixels, dm.heightPixels), BRIDGE_NAME);

		// The URL must be built first because requestAd reads mRequestUrl.
		createAdRequest();
		requestAd();
	}

	void setInternalListener(IaInternalListener listener)
	{
		mListener = listener;
	}

	/**
	 * Builds the request url. The host is MiterixDefines' one; a run may point
	 * it elsewhere with the system property miterix.host (miterix.testHost in
	 * test mode).
	 */
	void createAdRequest()
	{
		String host = mTest ? System.getProperty("miterix.testHost",
				MiterixDefines.TEST_HOST_URL) : System.getProperty(
				"miterix.host", MiterixDefines.HOST_URL);
		// For example, host "H/", appId "a b", an Interstitial ad, shape 2, a null distId and no
		// extra params give "H/ad?aid=a+b&type=Interstitial&shape=2&did=". The host must therefore
		// end with "/", and mOptParams must start with "&".
		mRequestUrl = host + "ad?aid=" + encode(mAppId) + "&type="
				+ mAdType.name() + "&shape=" + mAdShapeCode + "&did="
				+ encode(mDistId) + (mOptParams == null ? "" : mOptParams);
	}

	/**
	 * Fetches the ad off the main thread and shows it there.
	 */
	void requestAd()
	{
		// Taken once so this fetch uses the URL as it was when requested.
		final String url = mRequestUrl;
		// Every request, refreshes included, runs on a new thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				fetchAd(url);
			}
		}).start();
	}

	private void fetchAd(final String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			try
			{
				// Any status other than 200 is turned into an IOException and handled like a
				// network failure.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode());
				final String markup = read(conn.getInputStream());
				// A missing or non-numeric Refresh header gives 0.
				final int refresh = conn.getHeaderFieldInt("Refresh", 0);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						showAd(url, markup, refresh);
					}
				});
			} finally
			{
				// Runs whether or not the status check threw, so the connection is always
				// released.
				conn.disconnect();
			}
		} catch (IOException ex)
		{
			// A malformed host URL is a MalformedURLException, which is an IOException, so it ends
			// up here too.
			Log.i(MiterixDefines.IA, "Ad request failed: " + ex);
			// nothing to show: an interstitial must not stay as a blank screen
			if (mAdType == MiterixAd.IaAdType.Interstitial)
				close();
		}
	}

	private void showAd(String url, String markup, int refresh)
	{
		// While expanded, a fetched ad is dropped so the expanded page stays on screen.
		if (mExpanded)
			return;
		loadDataWithBaseURL(url, markup, "text/html", "utf-8", null);
		// one refresh timer serves the banner; an interstitial doesn't refresh
		if (mAdType != MiterixAd.IaAdType.Interstitial)
			MiterixAdViewScheduler.getInstance().scheduleTask(
					new MiterixRefreshTask(this), refresh);
	}

	/**
	 * Called by the bridge: an expanded ad goes back to its size and a fresh
	 * ad; an interstitial is closed; a banner is removed from sight.
	 */
	void close()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Checked in order: an expanded ad shrinks back, a full-screen host is closed
				// through the listener, and otherwise the view hides.
				if (mExpanded)
				{
					mExpanded = false;
					// Both the parent and this view go back to wrapping their content, undoing
					// expand.
					setSize(mParent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					setSize(MiterixAdView.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The expanded page is replaced by a newly fetched ad.
					requestAd();
				} else if (mListener != null)
				{
					mListener.closeFullScreen();
				} else
				{
					// The same call expand uses to stop the refresh, so a hidden banner is not
					// refreshed.
					MiterixAdViewScheduler.getInstance().scheduleTask(null, 0);
					setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Called by the bridge: shows the given page over the whole parent, with
	 * the refresh stopped until close.
	 */
	void expand(final String webPage)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Interstitials never schedule a refresh, so there is nothing to stop.
				if (mAdType != MiterixAd.IaAdType.Interstitial)
					MiterixAdViewScheduler.getInstance().scheduleTask(null, 0);
				mExpanded = true;
				setSize(mParent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				setSize(MiterixAdView.this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				loadUrl(webPage);
			}
		});
	}

	void hide()
	{
		setVisibilityOnMain(View.INVISIBLE);
	}

	void show()
	{
		setVisibilityOnMain(View.VISIBLE);
	}

	/**
	 * Called by the bridge: the device browser, or MiterixFullScreenView's
	 * browser when the ad asks for the internal one.
	 */
	void open(String url, boolean forceInternalBrowser,
			boolean forceExternalBrowser, boolean isBackPressedEnabled)
	{
		// The internal browser is used only when it is forced and external is not; with both flags
		// set, the device browser wins.
		if (forceInternalBrowser && !forceExternalBrowser)
		{
			openInternal(url);
		} else
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Needed because mContext may not be an Activity, and starting an Activity from a
			// non-Activity context requires a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		}
	}

	void openInternal(String url)
	{
		// Opens MiterixFullScreenView in browser mode on the given URL.
		Intent i = new Intent(mContext, MiterixFullScreenView.class);
		i.putExtra("BROWSER", true);
		i.putExtra("URL", url);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	/**
	 * Called by the bridge: gives the error to the page's miterixError(message, action), if it has one.
	 */
	void raiseError(final String message, final String action)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Runs script in the loaded page through the javascript: scheme; the page's
				// handler is called only if it defines one.
				loadUrl("javascript:if(window.miterixError)miterixError('"
						+ message + "','" + action + "')");
			}
		});
	}

	void resize(final int w, final int h)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Width and height are passed as given, so MATCH_PARENT or WRAP_CONTENT work as
				// well as pixel sizes.
				setSize(MiterixAdView.this, w, h);
			}
		});
	}

	private void setVisibilityOnMain(final int visibility)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setVisibility(visibility);
			}
		});
	}

	private static void setSize(View view, int w, int h)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view without layout params, for example one not yet added to a parent, is left
		// unchanged.
		if (lp == null)
			return;
		lp.width = w;
		lp.height = h;
		view.setLayoutParams(lp);
	}

	private static String encode(String value)
	{
		try
		{
			// Null becomes an empty parameter. UTF-8 is always supported, so the catch below is
			// not expected to run.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex)
		{
			return "";
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally
		{
			// This helper closes the stream itself, whether or not reading failed.
			in.close();
		}
	}
}
