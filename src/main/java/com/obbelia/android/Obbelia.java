/*
 * Static entry points for hosts: payment status queries, purchase history, operator support checks
 * and preference flags. Status lookups normalize the product name, read BillingMessage rows
 * through DatabaseManager and close it in finally blocks. Remote variants only reach the server
 * when the local status is not final. Calls without explicit credentials load them with
 * ServiceConfig.load(); if that returns null, they log an error and return
 * MESSAGE_STATUS_NOT_SENT. Preferences live in the private "com.obbelia.android.PREFS" file shared
 * with BillingSMSReceiver and ResourceManager.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.OperatorChecker;
import com.obbelia.android.lib.model.SupportCheckAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Obbelia {
    /**
     * Status codes stored on billing messages and carried in the BILLINGSTATUS result extra;
     * PaymentActivity and ObbeliaService compare against these values.
     */
    public static final int MESSAGE_STATUS_NOT_SENT = 0;

    public static final int MESSAGE_STATUS_PENDING = 1;

    public static final int MESSAGE_STATUS_BILLED = 2;

    public static final int MESSAGE_STATUS_FAILED = 3;

    public static final int MESSAGE_STATUS_USE_ALTERNATIVE_METHOD = 4;

    public static void disablePaymentBroadcast(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; BillingSMSReceiver reads this flag through
        // isPaymentBroadcastEnabled.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.obbelia.android.PREFS", 0).edit();
        editor.putBoolean("broadcast_enabled", false);
        EditorCompat.applyEditor(editor);
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.obbelia.android.PREFS", 0).edit();
        editor.putBoolean("broadcast_enabled", true);
        editor.putString("broadcast_permission", permission);
        EditorCompat.applyEditor(editor);
    }

    /**
     * Throws IllegalArgumentException when no row matches, which both callers catch and turn into
     * MESSAGE_STATUS_NOT_SENT.
     */
    private static int getMessageStatus(SQLiteDatabase database, String serviceId, String productName) {
        BillingMessage message = BillingMessage.findByProduct(database, serviceId, productName);
        if (message != null) {
            return message.getStatus();
        } else {
            throw new IllegalArgumentException("Message with product=" + productName + " not found");
        }
    }

    public static int getLocalNonConsumablePaymentStatus(Context context, String productName) {
        ServiceConfig conf = ServiceConfig.load();

        if(conf != null) {
            return getLocalNonConsumablePaymentStatus(context, conf.serviceId, conf.appSecret, productName);
        } else {
            DebugLog.error("No valid serviceId/appsecret found in bundled res, maybe you should use getLocalNonConsumablePaymentStatus(context, serviceId, appSecret, productName) instead?");
        }

        return MESSAGE_STATUS_NOT_SENT;
    }

    /**
     * Local only: any failure, including an unknown product, yields MESSAGE_STATUS_NOT_SENT rather
     * than an exception.
     */
    public static int getLocalNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        productName = StringUtils.normalize(productName);
        DatabaseManager dm = DatabaseManager.getInstance(context.getApplicationContext());
        SQLiteDatabase database = dm.getDatabase();
        try {
            return getMessageStatus(database, serviceId, productName);
        } catch (Exception localException) {
        } finally {
            dm.close();
        }
        return MESSAGE_STATUS_NOT_SENT;
    }

    public static int getNonConsumablePaymentStatus(Context context, String productName) {
        ServiceConfig conf = ServiceConfig.load();

        if(conf != null) {
            return getNonConsumablePaymentStatus(context, conf.serviceId, conf.appSecret, productName);
        } else {
            DebugLog.error("No valid serviceId/appsecret found in bundled res, maybe you should use getNonConsumablePaymentStatus(context, serviceId, appSecret, productName) instead?");
        }

        return MESSAGE_STATUS_NOT_SENT;
    }

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        productName = StringUtils.normalize(productName);
        int localStatus = getLocalNonConsumablePaymentStatus(context, serviceId, appSecret, productName);
        // Only non-final states go to the server; for example a local BILLED or FAILED returns at
        // once with no network call.
        if ((localStatus == MESSAGE_STATUS_NOT_SENT) || (localStatus == MESSAGE_STATUS_PENDING)) {
            DatabaseManager dm = DatabaseManager.getInstance(context.getApplicationContext());
            SQLiteDatabase database = dm.getDatabase();
            try {
                // The fetch stores its result in the database, so the status is re-read from the
                // same database afterwards.
                MessageFetcher fetcher = new MessageFetcher(context, database);
                fetcher.fetch(serviceId, appSecret, productName);
                return getMessageStatus(database, serviceId, productName);
            } catch (Exception localException) {
            } finally {
                dm.close();
            }
        } else {
            return localStatus;
        }
        return MESSAGE_STATUS_NOT_SENT;
    }

    public static PaymentResponse getPaymentResponse(Context context, long messageId) {
        BillingMessage message = null;
        DatabaseManager dm = DatabaseManager.getInstance(context.getApplicationContext());
        SQLiteDatabase database = dm.getDatabase();
        try {
            message = BillingMessage.findById(database, messageId);
            if (message != null) {
                // Pending or unsent messages are refreshed from the server before the response is
                // built; final states are returned as stored.
                if ((message.getStatus() == MESSAGE_STATUS_NOT_SENT) || (message.getStatus() == MESSAGE_STATUS_PENDING)) {
                    MessageUpdater updater = new MessageUpdater(context, database);
                    updater.update(message);
                }
            } else {
                throw new IllegalArgumentException("Message with id=" + messageId + " not found");
            }
        } catch (Exception localException) {
            // Update errors are swallowed when the message was found, so the caller gets its last
            // stored state; a missing message always surfaces as IllegalArgumentException.
            if (message == null) {
                throw new IllegalArgumentException("Message with id=" + messageId + " not found");
            }
        } finally {
            dm.close();
        }
        return message.toPaymentResponse();
    }

    /**
     * Returns all purchases that were sent and did not fail.
     */
    public static List getPurchaseHistory(Context context) {
        // Defaults the sync to at most 2000 entries.
        return getPurchaseHistory(context, 2000);
    }

    public static List getPurchaseHistory(Context context, int count) {
        DatabaseManager dm = DatabaseManager.getInstance(context.getApplicationContext());
        SQLiteDatabase database = dm.getDatabase();
        ServiceConfig conf = ServiceConfig.load();
        // Server sync is skipped without bundled credentials, and the list is then built from
        // local rows alone.
        if (conf != null) {
            PurchaseHistorySync sync = new PurchaseHistorySync(context, conf.serviceId, conf.appSecret, DeviceUtils.getSubscriberId(context), DeviceUtils.getDeviceId(context), database);
            sync.sync(count);
        }
        List billedMessages;
        try {
            List messages = BillingMessage.findAll(database);
            billedMessages = new ArrayList(messages.size());
            Iterator iterator = messages.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }

                BillingMessage message = (BillingMessage) iterator.next();
                // Keeps PENDING, BILLED and USE_ALTERNATIVE_METHOD rows.
                if ((message.getStatus() != MESSAGE_STATUS_NOT_SENT) && (message.getStatus() != MESSAGE_STATUS_FAILED)) {
                    billedMessages.add(new PaymentResponse(message));
                }
            }
            while (true);

            return billedMessages;
        } catch (Exception ex) {
            // Any read failure yields an empty immutable list instead of an exception.
            billedMessages = Collections.emptyList();
        } finally {
            dm.close();
        }
        return billedMessages;
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        // Defaults to false until enablePaymentBroadcast has been called.
        return context.getSharedPreferences("com.obbelia.android.PREFS", 0).getBoolean("broadcast_enabled", false);
    }

    public static boolean isSupportedOperator(Context context) {
        ServiceConfig config = ServiceConfig.load();

        // Both secret and service id must be non-empty; otherwise the answer is false without any
        // lookup.
        if(config != null && !TextUtils.isEmpty(config.appSecret) && !TextUtils.isEmpty(config.serviceId))
            return isSupportedOperator(context, config.serviceId, config.appSecret);
        else
            return false;
    }

    /**
     * Blocks for up to five seconds while waiting for the full check to answer.
     *
     * @return true if the current operator is supported, false otherwise.
     */
    public static boolean isSupportedOperator(Context context, String serviceId, String appSecret) {
        // The holder is the monitor for the wait below and carries the result between the quick
        // check and the callback.
        final ResultHolder lock = new ResultHolder();
        OperatorInfo currentOperator = DeviceUtils.getOperatorInfo(context);

        // Quick check
        try {
            // The quick check asks OperatorChecker for the device's MCC/MNC pair; a null match or
            // ActionException counts as unsupported.
            lock.result = new OperatorChecker(context, serviceId, appSecret).findOperator(currentOperator.mcc, currentOperator.mnc) != null;
        } catch (ActionException ignored) {
            lock.result = false;
        }

        // Full check
        SupportCheckAction action = new SupportCheckAction();
        // The callback receives the same holder, so whatever it writes into result before the wait
        // ends is what gets returned.
        action.setCallback(new ResultCallback(lock));

        action.execute(context, serviceId, appSecret);

        synchronized (lock) {
            try {
                // Checking answered first skips the wait when the callback already finished; after
                // a timeout or interruption the quick-check value stands unless the callback
                // changed it.
                if (!lock.answered)
                    lock.wait(5000);
            } catch (InterruptedException ignored) {
            }
        }

        return lock.result;
    }

    public static void setFlurryEnabled(boolean enabled) {
    }

    public static void setLoggingEnabled(boolean value) {
        DebugLog.setDebugEnabled(value);
    }

    public static void setResourcePath(Context context, String path) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.obbelia.android.PREFS", 0).edit();
        // The key is spelled "resouce_path" and any reader must use the same spelling.
        editor.putString("resouce_path", path);

        EditorCompat.applyEditor(editor);

        // Reloads the path in ResourceManager right after storing it.
        ResourceManager.loadResourcePath(context);
    }
}
