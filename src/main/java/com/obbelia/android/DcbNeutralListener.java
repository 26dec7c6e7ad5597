/*
 * Drops DIALOG_DCBNOTIFY and dcbDialog and answers the waiting service with an empty map, without
 * cancelling; obbeliaService must be non-null when clicked.
 */
package com.obbelia.android;

import android.view.View;

/** The third button of an action's dialog goes on without values. */
final class DcbNeutralListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	DcbNeutralListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.removeDialog(ObbeliaActivity.DIALOG_DCBNOTIFY);
		activity.dcbDialog = null;
		activity.obbeliaService.onParamsReceived(new java.util.HashMap());
	}
}
