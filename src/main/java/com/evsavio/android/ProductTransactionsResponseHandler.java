/*
 * Handles the vouchers GET response that updateProductTransactions starts. It parses the signed
 * data, records each voucher as a product transaction, saves the quantities, broadcasts the signed
 * payload within the app, and marks transactions as initialized.
 */
package com.evsavio.android;

import android.os.SystemClock;
import android.util.Log;

import com.evsavio.android.api.JSONResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductTransactionsResponseHandler implements JSONResponseHandler {
    final PCSingleton singleton;

    ProductTransactionsResponseHandler(PCSingleton singleton) {
        this.singleton = singleton;
    }

    public void handleResponse(JSONObject response) throws JSONException {
        // Stamped before parsing, so the half-hour rate limit counts from this response even if
        // parsing later throws.
        this.singleton.lastProductTransactionUpdate = SystemClock.elapsedRealtime();
        String data = response.getString("signed_data");
        String signature = response.getString("signature");
        JSONObject signedJson = new JSONObject(data);
        if (!signedJson.isNull("rewards")) {
            JSONArray rewards = signedJson.getJSONArray("rewards");
            if (rewards.length() > 0) {
                this.singleton.createTransactions(rewards);
                this.singleton.persistState();
                try {
                    this.singleton.broadcastProductTransaction(data, signature);
                } catch (Throwable e) {
                    Log.e("RewardsSdk", "Error broadcasting product transactions", e);
                }
            }
            // Runs whenever "rewards" is present, even as an empty array, so the next update no
            // longer sends acknowledged=all.
            this.singleton.markProductTransactionsInitialized();
        }
    }
}
