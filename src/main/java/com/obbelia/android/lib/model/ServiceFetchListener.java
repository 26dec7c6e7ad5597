/*
 * ServiceFetcher makes at most one of these calls per fetch, and none when no listener is set at
 * delivery.
 */
package com.obbelia.android.lib.model;

import java.io.IOException;

/** Receives the fetched service, on the main thread. */
public interface ServiceFetchListener {
	void onServiceReady(ServiceDetails service);

	void onFetchFailed(IOException e);
}
