/*
 * One step of a rotating message: it shows the text at index and schedules the next index,
 * wrapping back to the start.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.app.ProgressDialog;

/** Every 5 s while the processing dialog shows, its text turns to the next processing message. */
final class ProcessingDialogTask implements Runnable {
	private final ObbeliaActivity activity;
	private final Dialog dialog;
	private final int index;

	ProcessingDialogTask(ObbeliaActivity activity, Dialog dialog, int index) {
		this.activity = activity;
		this.dialog = dialog;
		this.index = index;
	}

	public void run() {
		// Once the dialog is hidden or the activity finishes, nothing further is scheduled, so the
		// chain stops for good.
		if (!dialog.isShowing() || activity.isFinishing())
			return;
		((ProgressDialog) dialog).setMessage(activity.processingMessages[index]);
		// With 3 messages the indices run 0, 1, 2, 0, 1 and so on.
		ObbeliaActivity.rescheduleProcessingMessage(activity, dialog, (index + 1) % activity.processingMessages.length);
	}
}
