/*
 * Public entry point that checks a request to show an ad, then either embeds an ad view in the
 * caller's layout or launches a full-screen activity for interstitials. displayAd checks, in
 * order, the context, three permissions, connectivity, the app id and, for non-interstitial types,
 * the layout, and returns false at the first failure. The helper methods then read the
 * optional-parameter table and remove each key they consume, so the caller's table is altered. A
 * lazily created singleton keeps the application context.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Hashtable;

public class MiterixAd
{
	public enum IaAdType
	{
		Banner, Text, Interstitial,
	}

	public static enum IaOptionalParams
	{

		/** Indicates that the demographic age information of the user */
		Key_Age,
		
		/** A unique ID indicating your application or distribution channel */
		Key_Distribution_Id,

		/** External userId */
		Key_External_Id,

		/** Indicates that the sex of the user */
		Key_Gender,

		/** Keywords that will be avaliable for the segmentation. */
		Key_Keywords,

		/** MSISDN Phone number */
		Key_Msisdn,

		Key_TestMode

	}

	private static MiterixAd instance;

	/**
	 * Convenience overload that passes no optional parameters.
	 */
	public static boolean displayAd(Context appContext,
			ViewGroup layout, String appID, IaAdType adType, int adShapeCode)
	{
		return displayAd(appContext, layout, appID, adType, adShapeCode, null);
	}

	public static boolean displayAd(Context appContext,
			ViewGroup layout, String appID, IaAdType adType, int adShapeCode,
			Hashtable<IaOptionalParams, String> iaOptions)
	{
		boolean result = false;

		if (appContext == null)
		{
			Log.i(MiterixDefines.IA, "appContext is null");
			return result;
		}		

		// check for internet permission
		int res = appContext
				.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
		// Any missing permission ends the call with false and only a log line; nothing is thrown
		// to the caller.
		if (res == PackageManager.PERMISSION_DENIED)
		{
			Log.i(MiterixDefines.IA, "INTERNET permission is missing");
			return result;
		}

		// check for access_network_state permission
		res = appContext
				.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
		if (res == PackageManager.PERMISSION_DENIED)
		{
			Log.i(MiterixDefines.IA,
					"ACCESS_NETWORK_STATE permission is missing");
			return result;
		}

		// check for read_phone_state permission
		res = appContext
				.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
		if (res == PackageManager.PERMISSION_DENIED)
		{
			Log.i(MiterixDefines.IA,
					"READ_PHONE_STATE permission is missing");
			return result;
		}

		String networkStr = IaNetwork.getNetwork(appContext);

		// There is no network connection, ads won't work at all
		if (networkStr.equals("offline"))
		{
			Log.i(MiterixDefines.IA, "No internet connection");
			return result;
		}

		// AppId is null or empty
		if (appID == null || appID.length() == 0)
		{
			Log.i(MiterixDefines.IA, "appID is null or empty");
			return result;
		}

		// layout is null and ad type isn't interstitial
		if (adType != IaAdType.Interstitial && layout == null)
		{
			Log.i(MiterixDefines.IA, "layout is null");
			return result;
		}

		// Creates the singleton on first use; the returned instance is not needed here.
		getInstance(appContext);

		// check if Interstitial ad and open in intent
		if (adType == IaAdType.Interstitial)
		{

			try
			{
				// The extras carry the already-serialized options so the activity can build a
				// MiterixAdView with the same arguments; BROWSER set to false selects the ad path
				// there rather than the web-page path.
				Intent i = new Intent(appContext,
						MiterixFullScreenView.class);
				i.putExtra("APP_ID", appID);
				i.putExtra("DIST_ID", getDistID(iaOptions));
				i.putExtra("OPT_PARAMS", getOptionalParams(iaOptions));
				i.putExtra("TEST", isTestMode(iaOptions));
				i.putExtra("BROWSER", false);
				// Needed because appContext may be a non-Activity context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(i);
				result = true;
			} catch (Exception ex)
			{
				Log.i(MiterixDefines.IA,
						"com.miterix.api.ads.MiterixFullScreenView activity isn't defined in the AndroidManifest.xml");
			}// catch

		} else
		{
			
			// The ad view is wrapped in a RelativeLayout that is also passed to the view's
			// constructor; the wrapper, not the view, is added to the caller's layout.
			RelativeLayout relNester = new RelativeLayout(appContext);	
			MiterixAdView iaView = new MiterixAdView(relNester, appContext, appID, adType, adShapeCode, getDistID(iaOptions), getOptionalParams(iaOptions), isTestMode(iaOptions));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			relNester.addView(iaView, params);
			// Index 0 puts the ad container before any children the layout already has.
			layout.addView(relNester, 0);
			
			result = true;
		}

		return result;

	}

	/**
	 * Returns "" when the key is absent; otherwise it returns the value with every space removed
	 * (e.g. "ch 12" becomes "ch12") and removes the key from the table.
	 */
	private static String getDistID(Hashtable<IaOptionalParams, String> iaOptions)
	{
		String distID = "";
		
		if (iaOptions != null && iaOptions.containsKey(IaOptionalParams.Key_Distribution_Id))
		{
			distID = iaOptions.get(IaOptionalParams.Key_Distribution_Id); 
			iaOptions.remove(IaOptionalParams.Key_Distribution_Id);
			
			// remove white spaces
			distID = distID.replace(" ", "");
 		}
					
		return distID;
	}
	
	/**
	 * Builds a query-string fragment of "&name=value" pairs from the table, url-encoding the eid,
	 * k and mn values and removing each key it accepts.
	 */
	private static String getOptionalParams(
			Hashtable<IaOptionalParams, String> iaOptions)
	{

		String optionalParamsStr = "";
		if (iaOptions == null)
		{
			return optionalParamsStr;
		} else
			{
			// adding optional parameters
			for (int i = 0; i < iaOptions.size(); i++)
			{
				// validating params
				if (iaOptions.containsKey(IaOptionalParams.Key_Age))
				{
					// Age stays 0 if parsing fails, and the range check below then rejects it.
					int age = 0;
					try
					{
						age = Integer.parseInt(iaOptions.get(IaOptionalParams.Key_Age).trim());
					} catch (NumberFormatException ex)
					{
					}
					// Only ages 2 to 119 are sent; e.g. " 30 " trims to 30 and adds "&a=30", while
					// "1" or "abc" add nothing. The key is removed either way.
					if (age < 120 && age > 1)
					{
						optionalParamsStr += "&a=";
						optionalParamsStr += age;
					}
					iaOptions.remove(IaOptionalParams.Key_Age);
				}

				// external id
				if (iaOptions.containsKey(IaOptionalParams.Key_External_Id))
				{
					optionalParamsStr += "&eid=";
					optionalParamsStr += Uri.encode(iaOptions.get(IaOptionalParams.Key_External_Id));
					iaOptions.remove(IaOptionalParams.Key_External_Id);
				}

				if (iaOptions.containsKey(IaOptionalParams.Key_Gender))
				{
					String gender = iaOptions.get(IaOptionalParams.Key_Gender); 
					// Only these eight exact spellings are sent; any other value adds nothing and
					// is left in the table.
					if (gender.equals("f") || gender.equals("female")
							|| gender.equals("m") || gender.equals("male")
							|| gender.equals("F") || gender.equals("Female")
							|| gender.equals("M") || gender.equals("Male"))
					{
						optionalParamsStr += "&g=";
						optionalParamsStr += gender;
						iaOptions.remove(IaOptionalParams.Key_Gender);
					}
				}

				if (iaOptions.containsKey(IaOptionalParams.Key_Keywords))
				{
					optionalParamsStr += "&k=";
					optionalParamsStr += Uri.encode(iaOptions.get(IaOptionalParams.Key_Keywords));
					iaOptions.remove(IaOptionalParams.Key_Keywords);
				}

				if (iaOptions.containsKey(IaOptionalParams.Key_Msisdn))
				{
					optionalParamsStr += "&mn=";
					optionalParamsStr += Uri.encode(iaOptions.get(IaOptionalParams.Key_Msisdn));
					iaOptions.remove(IaOptionalParams.Key_Msisdn);
				}

			}

			// remove white spaces
			optionalParamsStr = optionalParamsStr.replace(" ", "");

		}

		return optionalParamsStr;
	}

	private static boolean isTestMode(
			Hashtable<IaOptionalParams, String> iaOptions)
	{
		// Test mode is on only when the value parses to exactly 1, so "true" or "2" give false.
		// The key is removed whenever it is present.
		if (iaOptions != null && iaOptions.containsKey(IaOptionalParams.Key_TestMode))
		{
			boolean isTest = false;
			
			try
			{
				int testMode = Integer.parseInt(iaOptions.get(IaOptionalParams.Key_TestMode));
				if (testMode == 1)
					isTest = true;
			} catch (NumberFormatException ex)
			{
			}
			
			iaOptions.remove(IaOptionalParams.Key_TestMode);	
			return isTest;
		}
		
		return false;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	private static synchronized MiterixAd getInstance(Context appContext)
	{
		if (instance == null)
		{
			instance = new MiterixAd(appContext);
		}
		return instance;
	}

	Context context;

	private MiterixAd(Context appContext)
	{
		// Keeps the application context rather than the caller's, so an Activity passed in is not
		// held by the static instance.
		context = appContext.getApplicationContext();

	}
}
