/*
 * Receives incoming SMS broadcasts and matches each message body against the text patterns held in
 * SmsFilterConfig, recording stop, success and extra matches back into that config. Processing
 * only happens when the action is SMS_RECEIVED, the payment broadcast flag set through Obbelia is
 * on, and the config holds at least one filter. Every PDU in the broadcast is checked against
 * every filter index. The config is saved once at the end, only if something matched or processing
 * threw.
 */
package com.obbelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.lib.model.SmsFilterConfig;

public class BillingSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            DebugLog.warning("com.obbelia.android.BillingSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
            return;
        }

        if (!Obbelia.isPaymentBroadcastEnabled(context)) {
            DebugLog.warning("Broadcast is disabled, there is no sense, to countinue.");
            return;
        }

        SmsFilterConfig config = new SmsFilterConfig(context);

        // With no filters there is nothing to match, so the broadcast is dropped without reading
        // the PDUs or saving.
        if (config.getCount() == 0) {
            return;
        }

        // Becomes true on any stop or success match, or on an exception, and decides whether
        // config.save() runs in the finally block.
        boolean cleared = false;

        // The five arrays are read by the same index i up to getCount(), so the loop relies on
        // each being at least count long.
        int count = config.getCount();
        String[] successTexts = config.getSuccessTexts();
        String[] stopTexts = config.getStopTexts();
        String[] extraStrings = config.getExtraTexts();
        String[] alternateStartTexts = config.getAlternateSuccessTexts();
        String[] alternateStopTexts = config.getAlternateStopTexts();

        try {
            Bundle bundle = intent.getExtras();
            // A missing bundle or "pdus" entry throws here and lands in the catch, which still
            // forces a save.
            Object pdus[] = (Object[]) bundle.get("pdus");

            for (Object data : pdus) {
                SmsMessage msg = SmsMessage.createFromPdu((byte[]) data);

                String msgBody = msg.getMessageBody();

                for (int i = 0; i < count; i++) {
                    // An alternate stop text is only tried when the primary stop text at the same
                    // index is non-empty.
                    if (!TextUtils.isEmpty(stopTexts[i])) {
                        if (msgBody.contains(stopTexts[i])) {
                            config.handleStopText(stopTexts[i]);
                            cleared = true;
                        } else if (!TextUtils.isEmpty(alternateStopTexts[i]) && msgBody.contains(alternateStopTexts[i])) {
                            // A hit on the alternate text is still recorded under the primary stop
                            // text, so the config sees one key per filter index.
                            config.handleStopText(stopTexts[i]);
                            cleared = true;
                        }
                    }

                    if (!TextUtils.isEmpty(successTexts[i])) {
                        if (msgBody.contains(successTexts[i])) {
                            config.handleSuccessText(successTexts[i]);
                            cleared = true;
                        } else if (!TextUtils.isEmpty(alternateStartTexts[i]) && msgBody.contains(alternateStartTexts[i])) {
                            // As with stop texts, an alternate success match is reported under
                            // successTexts[i].
                            config.handleSuccessText(successTexts[i]);
                            cleared = true;
                        }
                    }
                }

                // Extra texts are checked independently of the indexed filters, and the full body
                // is passed along with each matched text.
                for (String extraString : extraStrings) {
                    if (!TextUtils.isEmpty(extraString) && msg.getMessageBody().contains(extraString)) {
                        config.handleExtraText(extraString, msg.getMessageBody());
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
            // The configuration is saved after a failure as well
            cleared = true;
        } finally {
            if (cleared) {
                config.save();
            }
        }
    }
}
