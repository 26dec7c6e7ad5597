/*
 * The screen side of the flow: it shows each dialog it is handed and receives the finished
 * BillingMessage.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.DialogWrapper;

/** The screen ObbeliaService reports to: dialogs to show and the message's final status. */
public interface MessageListener {
	void handleResult(DialogWrapper dialog);

	void onMessageStatus(BillingMessage message);
}
