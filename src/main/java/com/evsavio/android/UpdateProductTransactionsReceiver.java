package com.evsavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

/**
 * Lets a broadcast force a product transaction update. The intent data must be a package URI
 * naming this app; others are logged or ignored.
 */
class UpdateProductTransactionsReceiver extends BroadcastReceiver {
    public static final IntentFilter UPDATE_FILTER = new IntentFilter("com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS");
    private static final String TAG = "UpdateProductTransactionsReceiver";

    static {
        // Without the package scheme, the filter would not match intents that carry a package data
        // URI.
        UPDATE_FILTER.addDataScheme("package");
    }

    private final boolean debugEnabled;

    UpdateProductTransactionsReceiver(boolean debug) {
        this.debugEnabled = debug;
    }

    public void onReceive(Context context, Intent intent) {
        PCSingleton twd = PCSingleton.getInstance();
        if (twd == null) {
            Log.e(TAG, "onReceive invoked without an available singleton instance");
            return;
        }
        String action = intent.getAction();
        if (this.debugEnabled) {
            Log.d(TAG, "Received intent with action [" + action + "]");
        }
        if (action != null && action.equals("com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS")) {
            Uri data = intent.getData();
            if (data == null || !data.getScheme().equals("package")) {
                Log.e(TAG, "Invalid URI [" + data + "] for action [" + action + "]");
            } else if (data.getSchemeSpecificPart().equals(context.getPackageName())) {
                // Handed to the executor because updateProductTransactions blocks and must not run
                // on the main thread, where onReceive is called.
                twd.runInBackground(new UpdateProductTransactionsReceiver$1(this, TAG, twd));
            }
        }
    }
}
