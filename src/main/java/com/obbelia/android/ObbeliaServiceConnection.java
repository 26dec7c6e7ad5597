/*
 * Connects the bound ObbeliaService to the activity: the activity keeps the service, becomes its
 * listener, and starts the single service-details fetch if none has finished or is running.
 */
package com.obbelia.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once ObbeliaService is bound, the activity becomes its listener and, unless a service is
 * already there or being fetched, the fetch starts; with no credentials the purchase fails.
 */
final class ObbeliaServiceConnection implements ServiceConnection {
	private final ObbeliaActivity activity;

	ObbeliaServiceConnection(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.obbeliaService = ((ServiceBinder) binder).getService();
		activity.obbeliaService.setListener(activity);
		// A later connect finds service, fetching or serviceFetcher already set and only registers
		// the listener again, so no second fetch starts.
		if (activity.service != null || activity.fetching || activity.serviceFetcher != null)
			return;
		if (!activity.initServiceFetcher()) {
			activity.failPurchase();
			return;
		}
		// fetching is set before the call, so a connect that comes during the fetch returns early.
		activity.fetching = true;
		activity.serviceFetcher.fetch(activity, activity.serviceId, activity.appSecret);
	}

	public void onServiceDisconnected(ComponentName name) {
		// Only the reference is dropped; the listener and fetch state stay as they were.
		activity.obbeliaService = null;
	}
}
