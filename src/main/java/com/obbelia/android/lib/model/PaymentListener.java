/*
 * BillingProcessor calls onPaymentComplete after saving the message; DcbBillingProcessor passes
 * action dialogs to handleResult.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.DialogWrapper;

/** What a billing processor reports to ObbeliaService. */
public interface PaymentListener {
	void handleResult(DialogWrapper dialog);

	void onPaymentComplete(BillingMessage message);
}
