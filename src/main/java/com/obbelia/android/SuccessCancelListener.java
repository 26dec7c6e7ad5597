/*
 * A cancel listener that ends the activity it holds when the dialog is dismissed by back or an
 * outside tap.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the success notice closes the screen with its result. */
final class SuccessCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	SuccessCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
