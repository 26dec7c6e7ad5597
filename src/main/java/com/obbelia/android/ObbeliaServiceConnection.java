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
		ObbeliaActivity a = activity;
		a.obbeliaService = ((ServiceBinder) binder).getService();
		a.obbeliaService.setListener(a);
		if (a.service != null || a.fetching || a.serviceFetcher != null)
			return;
		if (!a.initServiceFetcher()) {
			a.failPurchase();
			return;
		}
		a.fetching = true;
		a.serviceFetcher.fetch(a, a.serviceId, a.appSecret);
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.obbeliaService = null;
	}
}
