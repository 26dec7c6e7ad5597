/*
 * Gates Android logging behind one static flag that starts off, so each logging method does
 * nothing, returning 0 where it returns an int, until setDebugEnabled(true) is called. All lines
 * go under one fixed tag. The methods that take a Throwable also pass it to reportUnhandledError,
 * which sends its message and stack trace as an analytics event.
 */
package com.obbelia.android;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public final class DebugLog {
	private static boolean debugEnabled = false;

	/**
	 * Returns Log.d's result when a line is written; a null message also returns 0, so callers
	 * can't tell it apart from logging being off.
	 */
	public static int debug(String message) {
		return debugEnabled && message != null ? Log.d("PaymentsInApp", message) : 0;
	}
	
	public static int error(String message) {
		return debugEnabled && message != null ? Log.e("PaymentsInApp", message) : 0;
	}
	
	public static int warning(String message) {
		return debugEnabled && message != null ? Log.w("PaymentsInApp", message) : 0;
	}
	
	/**
	 * Both message and throwable must be non-null; if either is null, nothing is logged or
	 * reported.
	 */
	public static int warnWithException(String message, Throwable t) {
		if(debugEnabled && message != null && t != null) {
			reportUnhandledError(t);
			return Log.w("PaymentsInApp", message, t);
		}
		else return 0;
	}

	public static int logError(String message, Throwable t) {
		if(debugEnabled && message != null && t != null) {
			reportUnhandledError(t);
			return Log.e("PaymentsInApp", message, t);
		}
		else return 0;
	}
	
	public static void logException(Throwable t) {
		if(debugEnabled && t != null) {
			Log.e("PaymentsInApp", "Something seems to have gone horribly wrong.", t);
			reportUnhandledError(t);
		}
	}
	
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}
	
	/**
	 * Sends the message and stack trace to Analytics.logEvent. Only the debug-gated paths call
	 * it, so nothing is reported while logging is off.
	 */
	private static final void reportUnhandledError(Throwable t) {
		HashMap map = new HashMap();
		map.put("Error message", t.getMessage());
		map.put("Error stacktrace", Arrays.toString(t.getStackTrace()));
		Analytics.logEvent("Unhandled error", map);
	}
}
