/*
 * Click listener for the confirmation dialog; only id BUTTON_POSITIVE acts, removing
 * DIALOG_CONFIRM before acceptPayment, and other buttons are ignored.
 */
package com.obbelia.android;

import android.view.View;

/** Accept on the confirmation sends the payment. */
final class ConfirmCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	ConfirmCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (v.getId() == DialogFactory.BUTTON_POSITIVE) {
			activity.removeDialog(ObbeliaActivity.DIALOG_CONFIRM);
			ObbeliaActivity.acceptPayment(activity);
		}
	}
}
