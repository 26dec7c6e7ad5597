/*
 * Stores the picked row on the activity, closes the chooser, and rebuilds the payment dialog.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** A price picked in the chooser becomes the one paid, and the payment dialog shows it. */
final class PriceChoiceListener implements DialogInterface.OnClickListener {
	private final ObbeliaActivity activity;

	PriceChoiceListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked row's position in the chooser, stored unchanged.
		activity.creditPriceIndex = which;
		activity.removeDialog(ObbeliaActivity.DIALOG_CHOOSER);
		// rebuilt, so that it is prepared again with the new price
		activity.removeDialog(ObbeliaActivity.DIALOG_PAYMENT);
		activity.showDialog(ObbeliaActivity.DIALOG_PAYMENT);
	}
}
