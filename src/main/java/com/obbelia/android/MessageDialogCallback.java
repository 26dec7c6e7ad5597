/*
 * Ok only finishes the activity, because MessageStatusTask sets the result before it shows this
 * notice.
 */
package com.obbelia.android;

import android.view.View;

/** Ok on the pending or failed notice closes the screen with its result. */
final class MessageDialogCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	MessageDialogCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
