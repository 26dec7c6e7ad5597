/*
 * Does the same as the offers' Cancel button, cancelPurchase(true), so back and the button end the
 * purchase the same way.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the offers cancels the purchase. */
final class OffersCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	OffersCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.cancelPurchase(true);
	}
}
