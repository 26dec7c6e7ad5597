/*
 * Stops the pending payment first, then cancels the purchase with true unless the screen is
 * already closing.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving while carrier billing runs ends the payment and cancels. */
final class ProcessingCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	ProcessingCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		ObbeliaActivity.cancelPendingPayment(activity);
		// Skips cancelPurchase when the activity is already finishing.
		if (!activity.isFinishing())
			activity.cancelPurchase(true);
	}
}
