/*
 * send returns at once. The thread walks config's actions and ends in complete unless
 * finishPayment was called first; the stopped flag is checked between actions and again before
 * reporting.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Action;
import com.obbelia.android.ActionException;
import com.obbelia.android.DebugLog;
import com.obbelia.android.DialogWrapper;
import com.obbelia.android.HttpAction;
import com.obbelia.android.Obbelia;
import com.obbelia.android.Param;

import java.util.Map;

/**
 * Carrier billing: runs the service's actions in order on its own thread (requests, prompts and
 * dialogs, SMS, status). Values set with setParam fill the params the later requests declare. A
 * failed action fails the message; a message no action gave a status is pending.
 */
public class DcbBillingProcessor extends BillingProcessor implements DialogListener {
	/**
	 * The action now running, so that finishPayment on another thread can cancel its request; it
	 * is cleared when the run ends.
	 */
	private volatile Action current;

	@Override
	public void send(final BillingMessage message) {
		new Thread("obbelia-dcb") {
			@Override
			public void run() {
				runActions(message);
			}
		}.start();
	}

	void runActions(BillingMessage message) {
		try {
			for (Action a : config.getActions()) {
				// A stop returns at once, leaving the status as it was and reporting nothing.
				if (stopped)
					return;
				current = a;
				if (a instanceof HttpAction) {
					HttpAction http = (HttpAction) a;
					synchronized (params) {
						// Only names the request already declares are filled. For example,
						// setParam("pin", "1234") reaches an action whose params list pin and is
						// skipped by one that does not. Values added this way are marked not
						// required.
						for (Map.Entry<String, String> p : params.entrySet())
							if (http.getParam(p.getKey()) != null)
								http.addParam(new Param(p.getKey(), p.getValue(), false));
					}
				}
				a.execute(config, message, this);
			}
			// If no action set a status, NOT_SENT becomes PENDING; a status an action did set is
			// kept.
			if (message.getStatus() == Obbelia.MESSAGE_STATUS_NOT_SENT)
				message.setStatus(Obbelia.MESSAGE_STATUS_PENDING);
		} catch (ActionException e) {
			DebugLog.logError("Carrier billing failed", e);
			message.setStatus(Obbelia.MESSAGE_STATUS_FAILED);
		} finally {
			current = null;
		}
		// Also skipped when the stop came during the last action, so a payment the user left is
		// neither saved nor reported.
		if (!stopped)
			complete(message);
	}

	@Override
	public void showDialog(DialogWrapper dialog) {
		PaymentListener l = listener;
		if (l != null && !stopped)
			l.handleResult(dialog);
	}

	/** Ends the payment the user left: the running request is cancelled and no result is reported. */
	public void finishPayment() {
		stopped = true;
		// Read once, since runActions may clear or replace the field meanwhile; only HTTP requests
		// can be cancelled.
		Action a = current;
		if (a instanceof HttpAction)
			((HttpAction) a).cancel();
	}
}
