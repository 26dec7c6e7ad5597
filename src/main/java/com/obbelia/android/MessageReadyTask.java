/*
 * Posted by the service so one message reaches the listener on the main thread. The listener is
 * read when the task runs, so if it was removed in the meantime the message is dropped.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.MessageListener;

/** Reports a message's status (sent, or restored pending or billed) to the service's listener, on the main thread. */
final class MessageReadyTask implements Runnable {
	private final ObbeliaService service;
	private final BillingMessage message;

	MessageReadyTask(ObbeliaService service, BillingMessage message) {
		this.service = service;
		this.message = message;
	}

	public void run() {
		MessageListener l = service.getListener();
		if (l != null)
			l.onMessageStatus(message);
	}
}
