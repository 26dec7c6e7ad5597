/*
 * Requires dcbDialog to be set when clicked; its values go to obbeliaService and the dialog is
 * dropped.
 */
package com.obbelia.android;

import android.view.View;

/** Accept on an action's dialog hands its values to the waiting payment; invalid values keep it open. */
final class DcbPositiveListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	DcbPositiveListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		java.util.Map values = activity.dcbDialog.getValues();
		// null means getValues rejected a field and showed its error, so the dialog stays up for a
		// correction.
		if (values == null)
			return;
		activity.removeDialog(ObbeliaActivity.DIALOG_DCBNOTIFY);
		activity.dcbDialog = null;
		activity.obbeliaService.onParamsReceived(values);
	}
}
