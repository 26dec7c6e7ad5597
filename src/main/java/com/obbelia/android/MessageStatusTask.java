/*
 * Runs once a purchase's sent message comes back. It removes the carrier-billing splash and notify
 * dialogs, then either fails the purchase or keeps the message on the activity, packs its fields
 * into the activity result, marks the status reported, and picks the next step from the status.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obbelia.android.lib.model.BillingMessage;

/**
 * The sent message's status, on the UI thread: the result (RESULT_* extras from the message) is
 * set, and the notice for the status shown; the screen closes when the notice is left. No message
 * fails the purchase.
 */
final class MessageStatusTask implements Runnable {
	private final ObbeliaActivity activity;
	private final BillingMessage message;

	MessageStatusTask(ObbeliaActivity activity, BillingMessage message) {
		this.activity = activity;
		this.message = message;
	}

	public void run() {
		ObbeliaActivity a = activity;
		// removeDialog destroys the dialogs rather than only hiding them, so they are built fresh
		// if shown again.
		a.removeDialog(ObbeliaActivity.DIALOG_DCBSPLASH);
		a.removeDialog(ObbeliaActivity.DIALOG_DCBNOTIFY);
		if (message == null) {
			a.failPurchase();
			return;
		}
		a.message = message;
		Intent result = new Intent();
		result.putExtra(ObbeliaActivity.RESULT_MESSAGEID, message.getId());
		result.putExtra(ObbeliaActivity.RESULT_BILLINGSTATUS, message.getStatus());
		result.putExtra(ObbeliaActivity.RESULT_PRODUCT_NAME, message.getProductName());
		result.putExtra(ObbeliaActivity.RESULT_SKU, message.getSku());
		result.putExtra(ObbeliaActivity.RESULT_PAYMENT_CODE, message.getPaymentCode());
		result.putExtra(ObbeliaActivity.RESULT_USER_ID, message.getUserId());
		result.putExtra(ObbeliaActivity.RESULT_SERVICE_ID, message.getServiceId());
		result.putExtra(ObbeliaActivity.RESULT_CREDIT_AMOUNT, message.getCreditAmount());
		result.putExtra(ObbeliaActivity.RESULT_CREDIT_NAME, message.getCreditName());
		result.putExtra(ObbeliaActivity.RESULT_PRICE_AMOUNT, message.getAmount());
		result.putExtra(ObbeliaActivity.RESULT_PRICE_CURRENCY, message.getCurrency());
		// RESULT_OK is set even for pending or failed statuses; the caller tells them apart
		// through RESULT_BILLINGSTATUS.
		a.setResult(Activity.RESULT_OK, result);
		a.statusReported = true;
		switch (message.getStatus()) {
		case Obbelia.MESSAGE_STATUS_BILLED:
			// The receipt dialog needs a known service with a success text or a fallback one; with
			// no service, or both texts empty, DIALOG_NEW_SUCCESS is shown.
			boolean receipt = a.service != null
					&& !(TextUtils.isEmpty(a.service.getSuccessText()) && TextUtils.isEmpty(a.service.getFallbackSuccessText()));
			a.showDialog(receipt ? ObbeliaActivity.DIALOG_SUCCESS : ObbeliaActivity.DIALOG_NEW_SUCCESS);
			break;
		case Obbelia.MESSAGE_STATUS_PENDING:
			a.showDialog(ObbeliaActivity.DIALOG_PENDING);
			break;
		// No notice for the alternative method: the screen closes at once with the result already
		// set.
		case Obbelia.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD:
			a.finish();
			break;
		// Failed, not sent and any other value all show the failure notice.
		default:
			a.showDialog(ObbeliaActivity.DIALOG_FAIL);
			break;
		}
	}
}
