/*
 * Bills by SMS: send texts the payment code to the shortcode, marks the message pending and saves
 * it, then stores a reply filter under the message's id, built from five configured texts. Any
 * runtime failure marks the message failed instead, and complete always runs last.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.Obbelia;
import com.obbelia.android.StringUtils;

/**
 * SMS billing: sends the price's payment code to its shortcode. The message is then pending, and
 * the service's reply texts are watched for it (SmsFilterConfig, BillingSMSReceiver).
 */
public class SmsBillingProcessor extends BillingProcessor {
	@Override
	public void send(BillingMessage message) {
		try {
			StringUtils.sendSms(message.getShortcode(), message.getPaymentCode(), null);
			message.setStatus(Obbelia.MESSAGE_STATUS_PENDING);
			save(message);
			SmsFilterConfig filters = new SmsFilterConfig(context);
			filters.addFilter(message.getId(), config.get("sms_success"), config.get("sms_alt_success"), config.get("sms_stop"),
					config.get("sms_alt_stop"), config.get("sms_extra"));
			filters.save();
		} catch (RuntimeException e) {
			DebugLog.logError("SMS not sent", e);
			message.setStatus(Obbelia.MESSAGE_STATUS_FAILED);
		}
		// Reached on success and on failure alike, with the status left as pending or failed.
		complete(message);
	}
}
