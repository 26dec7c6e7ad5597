/*
 * On cancel removes DIALOG_CHOOSER, so the activity builds the chooser afresh the next time it is
 * shown; nothing else changes.
 */
package com.obbelia.android;

import android.content.DialogInterface;

/** Leaving the price chooser goes back to the payment dialog. */
final class ChooserCancelListener implements DialogInterface.OnCancelListener {
	private final ObbeliaActivity activity;

	ChooserCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(ObbeliaActivity.DIALOG_CHOOSER);
	}
}
