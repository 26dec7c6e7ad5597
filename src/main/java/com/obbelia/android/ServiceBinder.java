/*
 * Local binder: the client casts it and calls getService, as ObbeliaServiceConnection does, which
 * works only inside the same process.
 */
package com.obbelia.android;

import android.os.Binder;

/** What binding ObbeliaService gives: the service itself. */
final class ServiceBinder extends Binder {
	private final ObbeliaService service;

	ServiceBinder(ObbeliaService service) {
		this.service = service;
	}

	ObbeliaService getService() {
		return service;
	}
}
