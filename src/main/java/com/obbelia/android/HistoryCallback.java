/*
 * Click listener that finishes the activity for any button of the history dialog, without checking
 * the view id.
 */
package com.obbelia.android;

import android.view.View;

/** Ok on the purchase history closes the screen with its result. */
final class HistoryCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	HistoryCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
