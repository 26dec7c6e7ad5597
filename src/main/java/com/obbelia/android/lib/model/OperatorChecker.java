/*
 * Reads one entry per service and network from the library's shared preferences; this class only
 * reads it and never writes it.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.ActionException;

/**
 * The quick operator check: the operators an earlier full check (SupportCheckAction) found
 * supported for the service, kept in the library's preferences.
 */
public class OperatorChecker {
	private final Context context;
	private final String serviceId;

	public OperatorChecker(Context context, String serviceId, String appSecret) {
		this.context = context;
		this.serviceId = serviceId;
	}

	/**
	 * Each code is zero-padded to three digits, so service "s" with MCC 310 and MNC 4 gives
	 * "operator_s_310004". MNCs 4 and 40 therefore map to different keys.
	 */
	static String key(String serviceId, int mcc, int mnc) {
		return String.format("operator_%s_%03d%03d", serviceId, mcc, mnc);
	}

	/** @return the operator's name when it is known to be supported, else null */
	public Object findOperator(int mcc, int mnc) throws ActionException {
		// An MCC of 0 means the network is unknown; this fails with the same code, -7, that
		// ServiceFetcher uses.
		if (mcc == 0)
			throw new ActionException(false, -7, "MCC and MNC unknown");
		return context.getSharedPreferences("com.obbelia.android.PREFS", 0).getString(key(serviceId, mcc, mnc), null);
	}
}
