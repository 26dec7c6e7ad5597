/*
 * Immutable bundle of three references passed on as they are, so the new activity keeps the
 * running fetcher, the message and the offers list.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.ServiceFetcher;

/** What ObbeliaActivity hands to its next instance across a configuration change. */
final class RetainedState {
	final ServiceFetcher serviceFetcher;
	final BillingMessage message;
	final Offer[] services;

	RetainedState(ServiceFetcher serviceFetcher, BillingMessage message, Offer[] services) {
		this.serviceFetcher = serviceFetcher;
		this.message = message;
		this.services = services;
	}
}
