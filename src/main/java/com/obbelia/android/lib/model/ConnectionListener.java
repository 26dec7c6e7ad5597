package com.obbelia.android.lib.model;

/** Receives the offers (products) the service's server lists. */
public interface ConnectionListener {
	void onServiceList(Offer[] services);

	void onServicesUpdated(Offer[] services);

	void onStop();
}
