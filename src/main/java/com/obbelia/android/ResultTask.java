/*
 * Posted by the service, and reads the listener when it runs. With no listener, onParamsReceived
 * gets an empty map, so the payment does not stay waiting.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.MessageListener;

import java.util.HashMap;

/**
 * Shows an action's dialog through the service's listener; with no listener the waiting payment
 * goes on without values.
 */
final class ResultTask implements Runnable {
	private final ObbeliaService service;
	private final DialogWrapper dialog;

	ResultTask(ObbeliaService service, DialogWrapper dialog) {
		this.service = service;
		this.dialog = dialog;
	}

	public void run() {
		MessageListener l = service.getListener();
		if (l != null)
			l.handleResult(dialog);
		else
			service.onParamsReceived(new HashMap());
	}
}
