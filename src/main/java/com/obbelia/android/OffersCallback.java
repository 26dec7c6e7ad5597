/*
 * Passes true to cancelPurchase; the payment dialog's cancel passes false instead.
 */
package com.obbelia.android;

import android.view.View;

/** Cancel on the offers cancels the purchase. */
final class OffersCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	OffersCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.cancelPurchase(true);
	}
}
