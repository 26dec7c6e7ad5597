package com.obbelia.android;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.MessageListener;

/** Reports a restored pending message to the service's listener, on the main thread. */
final class PaymentPendingTask implements Runnable {
	private final ObbeliaService service;
	private final BillingMessage message;

	PaymentPendingTask(ObbeliaService service, BillingMessage message) {
		this.service = service;
		this.message = message;
	}

	public void run() {
		MessageListener l = service.getListener();
		if (l != null)
			l.onMessageStatus(message);
	}
}
