/*
 * Holds its activity and finishes it when the dialog is cancelled, so any result set on the
 * activity earlier is the one returned.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the purchase history closes the screen with its result. */
final class HistoryCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	HistoryCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
