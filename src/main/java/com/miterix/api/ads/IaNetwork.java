/*
 * Maps the device's active connection to one of the labels "offline", "unknown", "cell" or "wifi",
 * which callers compare as plain strings.
 */
package com.miterix.api.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class IaNetwork
{

	protected static String getNetwork (Context context)
	{

		// This value is kept if any step throws, because the catch below swallows every exception;
		// a connected network that is neither mobile nor wifi also stays "unknown".
		String network = "unknown";

		try
		{

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetworkInfo == null)
			{
				network = "offline";
			} else
			{

				State state = activeNetworkInfo.getState();

				switch (state)
				{
				case DISCONNECTED:
					network = "offline";
					break;
				case UNKNOWN:
					network = "unknown";
					break;
				default:

					int networkType = activeNetworkInfo.getType();
					if (networkType == ConnectivityManager.TYPE_MOBILE)
					{
						network = "cell";
					} else if (networkType == ConnectivityManager.TYPE_WIFI)
					{
						network = "wifi";
					}

					break;
				}
			}
		} catch (Exception ex)
		{
		}

		return network;
	}

}
