/*
 * Back or an outside touch on the payment dialog calls cancelPurchase(false), the same call the
 * dialog's cancel button makes.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the payment dialog cancels, unconfirmed: offers may be shown instead. */
final class PaymentCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	PaymentCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.cancelPurchase(false);
	}
}
