package com.obbelia.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's usage events. With no analytics service (setFlurryEnabled is a no-op) they go to
 * the debug log, together with the properties tracked in the session.
 */
public final class Analytics {
	private static final Map<String, String> properties = new HashMap<String, String>();
	private static int sessions;

	private Analytics() {
	}

	public static synchronized void init() {
		properties.clear();
	}

	public static void configure() {
		DebugLog.debug("Analytics: events go to the debug log");
	}

	public static synchronized void startSession(android.content.Context context) {
		sessions++;
	}

	public static synchronized void endSession(android.content.Context context) {
		if (sessions > 0)
			sessions--;
	}

	public static synchronized void track(String name, String value) {
		properties.put(name, value);
	}

	public static synchronized void logEvent(String event, Map params) {
		DebugLog.debug("Event: " + event + " " + params + " " + properties);
	}
}
