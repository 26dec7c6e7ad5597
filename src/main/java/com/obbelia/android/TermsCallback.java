/*
 * Removing the terms dialog before acting makes a later showDialog build it afresh. The positive
 * button accepts the payment, and any other button goes back to the confirmation dialog.
 */
package com.obbelia.android;

import android.view.View;

/** Accept on the terms sends the payment; the terms button shows the confirmation. */
final class TermsCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	TermsCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.removeDialog(ObbeliaActivity.DIALOG_TANDC);
		if (v.getId() == DialogFactory.BUTTON_POSITIVE)
			ObbeliaActivity.acceptPayment(activity);
		else
			activity.showDialog(ObbeliaActivity.DIALOG_CONFIRM);
	}
}
