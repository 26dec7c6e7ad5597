/*
 * connect returns at once. The listener gets exactly one call, onServiceList or onStop, made from
 * the background thread and not the main thread.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.net.Uri;

import com.obbelia.android.BaseAction;
import com.obbelia.android.DebugLog;
import com.obbelia.android.OffersParser;
import com.obbelia.android.StringUtils;

import java.net.URI;

/**
 * Asks the service's offers server, on its own thread, for the offers (offers_response) and
 * hands them to the listener; onStop when there are none to be had.
 */
public class ServerConnection extends BaseAction {
	private final ServiceDetails config;
	private final URI uri;
	private final ConnectionListener listener;

	public ServerConnection(Context context, ServiceDetails config, URI uri, ConnectionListener listener) {
		super(context);
		this.config = config;
		this.uri = uri;
		this.listener = listener;
	}

	public void connect() {
		new Thread("obbelia-offers") {
			@Override
			public void run() {
				try {
					String id = config.getServiceId();
					// Adds service_id and a sig that hashes "service_id=" + id + secret; for id
					// "42" the hashed text is "service_id=42" followed by the secret.
					String url = Uri.parse(uri.toString()).buildUpon().appendQueryParameter("service_id", id)
							.appendQueryParameter("sig", StringUtils.hash("service_id=" + id + config.getSecret())).build().toString();
					OffersResponse response = new OffersResponse();
					Offer[] offers = new OffersParser(context, response).parse(fetch(URI.create(url)));
					// An empty list is handled like a failure, so onServiceList always gets at
					// least one offer.
					if (offers.length == 0)
						listener.onStop();
					else
						listener.onServiceList(offers);
				} catch (Exception e) {
					// Any failure, network or parsing, ends in onStop rather than an exception
					// escaping this thread.
					DebugLog.logError("Offers fetch failed", e);
					listener.onStop();
				}
			}
		}.start();
	}
}
