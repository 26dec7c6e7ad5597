/*
 * Moves the history sync off the main thread, then goes back to the UI thread to open the history
 * dialog.
 */
package com.obbelia.android;

import android.view.View;

/** The purchase history link syncs the history, then shows it. */
final class HistoryLinkListener implements View.OnClickListener {
	private final ObbeliaActivity activity;

	HistoryLinkListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// Sync talks to the server, so it runs on its own named thread; the dialog opens only
		// after syncPurchaseHistory returns.
		new Thread("obbelia-history") {
			@Override
			public void run() {
				ObbeliaActivity.syncPurchaseHistory(activity);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.showDialog(ObbeliaActivity.DIALOG_HISTORY);
					}
				});
			}
		}.start();
	}
}
