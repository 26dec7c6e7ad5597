/*
 * Static helpers that read SIM, identity and connectivity state through TelephonyManager,
 * ConnectivityManager and system settings, each querying the Context it is given; the id getters
 * turn a SecurityException into a fallback value.
 */
package com.obbelia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * What the library reads from the phone: SIM operator, ids, connectivity.
 */
public final class DeviceUtils {
	private static Context appContext;

	private DeviceUtils() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static OperatorInfo getOperatorInfo(Context context) {
		OperatorInfo info = new OperatorInfo();
		String op = telephony(context).getSimOperator();
		// Accepts only an all-digit code of at least five digits: the first three give mcc and the
		// rest mnc, so "310260" gives 310 and 260, and "26201" gives 262 and 1 because parsing
		// drops the leading zero; anything else returns the OperatorInfo as newly made.
		if (op != null && op.length() >= 5 && TextUtils.isDigitsOnly(op)) {
			info.mcc = Integer.parseInt(op.substring(0, 3));
			info.mnc = Integer.parseInt(op.substring(3));
		}
		return info;
	}

	/** "wifi", "mobile", or "none" when offline. */
	public static String getNetworkType(Context context) {
		NetworkInfo ni = activeNetwork(context);
		// No active network, or one that is not connected, counts as offline.
		if (ni == null || !ni.isConnected())
			return "none";
		return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean isOnline(Context context) {
		NetworkInfo ni = activeNetwork(context);
		return ni != null && ni.isConnected();
	}

	public static boolean hasSim(Context context) {
		// Any state other than SIM_STATE_ABSENT, including unknown or locked, counts as having a
		// SIM.
		return telephony(context).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}

	public static boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** The IMSI, or "" when it cannot be read. */
	public static String getSubscriberId(Context context) {
		try {
			String id = telephony(context).getSubscriberId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The IMEI, or the Android id when it cannot be read. */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			id = telephony(context).getDeviceId();
		} catch (SecurityException e) {
			DebugLog.debug("No device id: " + e.getMessage());
		}
		// Falls back to ANDROID_ID when the IMEI is null, empty or denied; "" only when both are
		// missing.
		if (TextUtils.isEmpty(id))
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
