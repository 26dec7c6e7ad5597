/*
 * Back or an outside touch finishes the activity, returning the result set before the receipt
 * dialog was shown.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the receipt closes the screen with its result. */
final class ReceiptCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	ReceiptCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
