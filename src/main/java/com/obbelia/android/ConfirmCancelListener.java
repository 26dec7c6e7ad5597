/*
 * Picks the cancel path by the footer value the dialog was built with: -1 ends the pending
 * payment, then cancels with true unless the activity is finishing; any other value cancels with
 * false.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/**
 * Leaving the confirmation: the one without buttons (footer -1) is shown while paying and ends the
 * payment; the others cancel, unconfirmed.
 */
final class ConfirmCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;
	private final int footer;

	ConfirmCancelListener(ObbeliaActivity activity, int footer) {
		this.activity = activity;
		this.footer = footer;
	}

	public void onCancel(DialogInterface dialog) {
		if (footer == -1) {
			ObbeliaActivity.cancelPendingPayment(activity);
			if (!activity.isFinishing())
				activity.cancelPurchase(true);
		} else {
			activity.cancelPurchase(false);
		}
	}
}
