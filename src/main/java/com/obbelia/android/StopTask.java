/*
 * Only an ObbeliaActivity listener is told, and it gets null offers; any other listener, or none,
 * is ignored.
 */
package com.obbelia.android;

/** Tells the waiting payment screen that there are no offers. */
final class StopTask implements Runnable {
	private final ObbeliaService service;

	StopTask(ObbeliaService service) {
		this.service = service;
	}

	public void run() {
		if (service.getListener() instanceof ObbeliaActivity)
			((ObbeliaActivity) service.getListener()).onOffersReceived(null);
	}
}
