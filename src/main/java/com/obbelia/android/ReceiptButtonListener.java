/*
 * Ignores which button was clicked and only finishes the activity; its result was set before the
 * receipt appeared.
 */
package com.obbelia.android;

import android.view.View;

/** Either button of the receipt closes the screen with its result. */
final class ReceiptButtonListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	ReceiptButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
