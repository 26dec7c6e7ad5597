/*
 * Drops the action dialog, ends the pending payment, answers the service with an empty map and
 * cancels the purchase.
 */
package com.obbelia.android;

import android.view.View;

/** Cancel on an action's dialog ends the payment and cancels. */
final class DcbNegativeListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	DcbNegativeListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.removeDialog(ObbeliaActivity.DIALOG_DCBNOTIFY);
		activity.dcbDialog = null;
		// Read before cancelPendingPayment so the empty-map answer still reaches the service if
		// that call changes the field.
		ObbeliaService service = activity.obbeliaService;
		ObbeliaActivity.cancelPendingPayment(activity);
		if (service != null)
			service.onParamsReceived(new java.util.HashMap());
		if (!activity.isFinishing())
			activity.cancelPurchase(true);
	}
}
