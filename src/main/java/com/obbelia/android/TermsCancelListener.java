/*
 * A cancel listener for the terms dialog that passes the cancel to the activity's cancelPurchase
 * with false.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the terms cancels, unconfirmed. */
final class TermsCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	TermsCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.cancelPurchase(false);
	}
}
