/*
 * Passes service.config.getOffers() to onOffersReceived only when the service's listener is an
 * ObbeliaActivity; any other listener gets nothing.
 */
package com.obbelia.android;

/** Hands the offers the server listed to the waiting payment screen. */
final class FlushTask implements Runnable {
	private final ObbeliaService service;

	FlushTask(ObbeliaService service) {
		this.service = service;
	}

	public void run() {
		if (service.getListener() instanceof ObbeliaActivity)
			((ObbeliaActivity) service.getListener()).onOffersReceived(service.config.getOffers());
	}
}
