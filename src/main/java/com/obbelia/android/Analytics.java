/*
 * Keeps one static map of tracked properties and writes session starts, session ends and events to
 * DebugLog; every event line carries the properties as they stand at that moment, so earlier track
 * calls show up in later events.
 */
package com.obbelia.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's usage events. With no analytics service (setFlurryEnabled is a no-op) they go to
 * the debug log, together with the properties tracked in the session.
 */
public final class Analytics {
	/**
	 * Filled by track and emptied by init; a repeated name overwrites its value, and the
	 * synchronized methods guard every access.
	 */
	private static final Map<String, String> properties = new HashMap<String, String>();

	private Analytics() {
	}

	public static synchronized void init() {
		properties.clear();
	}

	public static void configure() {
		DebugLog.debug("Analytics: events go to the debug log");
	}

	public static void startSession(android.content.Context context) {
		DebugLog.debug("Session start: " + context.getClass().getName());
	}

	public static void endSession(android.content.Context context) {
		DebugLog.debug("Session end: " + context.getClass().getName());
	}

	public static synchronized void track(String name, String value) {
		properties.put(name, value);
	}

	public static synchronized void logEvent(String event, Map params) {
		DebugLog.debug("Event: " + event + " " + params + " " + properties);
	}
}
