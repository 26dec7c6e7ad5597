/*
 * Receives the update-product-transactions broadcast registered by PCSingleton.start. When the
 * intent's package URI names this app, it queues a forced product-transaction update on the
 * singleton's single-threaded executor. Intents for other packages are ignored without logging,
 * while a missing or non-package URI is logged as an error.
 */
package com.evsavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.evsavio.android.util.ExceptionLoggingRunnable;

class UpdateProductTransactionsReceiver extends BroadcastReceiver {
    public static final IntentFilter UPDATE_FILTER = new IntentFilter(EvsaVio.ACTION_UPDATE_PRODUCT_TRANSACTIONS);
    private static final String TAG = "UpdateProductTransactionsReceiver";

    static {
        // A filter with a data scheme matches only intents whose data uses that scheme, so a
        // broadcast carrying only the action never reaches this receiver.
        UPDATE_FILTER.addDataScheme("package");
    }

    private final boolean debugEnabled;

    UpdateProductTransactionsReceiver(boolean debug) {
        this.debugEnabled = debug;
    }

    public void onReceive(Context context, Intent intent) {
        PCSingleton singleton = PCSingleton.getInstance();
        if (singleton == null) {
            Log.e(TAG, "onReceive invoked without an available singleton instance");
            return;
        }
        String action = intent.getAction();
        if (this.debugEnabled) {
            Log.d(TAG, "Received intent with action [" + action + "]");
        }
        if (action != null && action.equals(EvsaVio.ACTION_UPDATE_PRODUCT_TRANSACTIONS)) {
            Uri data = intent.getData();
            if (data == null || !data.getScheme().equals("package")) {
                Log.e(TAG, "Invalid URI [" + data + "] for action [" + action + "]");
            } else if (data.getSchemeSpecificPart().equals(context.getPackageName())) {
                // The update blocks while it waits for persistent state, so it runs on the
                // executor instead of the thread that delivers broadcasts.
                singleton.runInBackground(new UpdateTask(this, TAG, singleton));
            }
        }
    }

    static class UpdateTask extends ExceptionLoggingRunnable {
        final PCSingleton singleton;
        final UpdateProductTransactionsReceiver receiver;

        UpdateTask(UpdateProductTransactionsReceiver receiver, String logTag, PCSingleton singleton) {
            super(logTag);
            this.receiver = receiver;
            this.singleton = singleton;
        }

        public void runWithErrors() {
            // Passing true bypasses the half-hour rate limit but still yields to an update already
            // in progress.
            this.singleton.updateProductTransactions(true);
        }
    }
}
