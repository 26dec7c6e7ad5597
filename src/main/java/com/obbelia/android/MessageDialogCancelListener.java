/*
 * Back or an outside touch on the notice finishes the activity, which returns the result
 * MessageStatusTask set before it showed the notice.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the pending or failed notice closes the screen with its result. */
final class MessageDialogCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	MessageDialogCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
