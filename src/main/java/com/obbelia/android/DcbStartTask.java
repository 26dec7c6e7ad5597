/*
 * Calls acceptPayment on the activity when run, unless the activity is already finishing by then.
 */
package com.obbelia.android;

/** After the carrier-billing splash shows, the payment is sent. */
final class DcbStartTask implements Runnable {
	private final ObbeliaActivity activity;

	DcbStartTask(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (!activity.isFinishing())
			ObbeliaActivity.acceptPayment(activity);
	}
}
