/*
 * Routes the payment dialog's clicks by view id.
 */
package com.obbelia.android;

import android.view.View;

/** The payment dialog: the price chooser, pay (to the terms, the confirmation, or straight on), the alternative method, cancel. */
final class PayButtonListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	PayButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case DialogFactory.PRICE_CHOOSER:
			activity.showDialog(ObbeliaActivity.DIALOG_CHOOSER);
			break;
		// The payment dialog is removed first. Terms come before confirmation: if terms are set,
		// the terms dialog shows even when a confirmation exists too. With neither, the payment is
		// accepted at once.
		case DialogFactory.BUTTON_POSITIVE:
			activity.removeDialog(ObbeliaActivity.DIALOG_PAYMENT);
			if (activity.service.getTerms() != null || activity.service.getLocalizedTerms() != null)
				activity.showDialog(ObbeliaActivity.DIALOG_TANDC);
			else if (activity.service.getConfirmation() != null || activity.service.getLocalizedConfirmation() != null)
				activity.showDialog(ObbeliaActivity.DIALOG_CONFIRM);
			else
				ObbeliaActivity.acceptPayment(activity);
			break;
		case DialogFactory.BUTTON_NEUTRAL:
			activity.completePurchase();
			break;
		// Any other id, such as the negative button, calls cancelPurchase(false), the same call as
		// leaving the dialog.
		default:
			activity.cancelPurchase(false);
			break;
		}
	}
}
