/*
 * Cancel listener for the dialog shown while the service is fetched: it calls detachServices
 * first, then cancelPurchase(true), on the activity.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving while the service is fetched cancels the purchase. */
final class FetchingCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	FetchingCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.detachServices();
		activity.cancelPurchase(true);
	}
}
