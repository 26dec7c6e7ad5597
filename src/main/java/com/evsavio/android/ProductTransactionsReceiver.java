/*
 * Handles product transaction notification broadcasts by reading the transaction ids out of the
 * signed data JSON and acknowledging them through EvsaVio. Broadcasts with another action, an
 * absent or null rewards entry, or malformed JSON end without acknowledging anything.
 */
package com.evsavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives notifications about product transactions succeeding for this user
 */
public class ProductTransactionsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Check the intent action
		String action = intent.getAction();
		if (null == action || !action.equals(EvsaVio.ACTION_NOTIFY_PRODUCT_TRANSACTION)) {
			return;
		}
		
		// Extract the signed data and signature
		String signedData = intent.getStringExtra(EvsaVio.PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNED_DATA);
		intent.getStringExtra(EvsaVio.PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNATURE);
		
		// Collect the id of each transaction
		Set<String> transactionIds;
		try {
			JSONObject notificationObject = new JSONObject(signedData);
			// Expects data shaped like {"rewards":[{"transaction_id":"t1"}]}.
			if (notificationObject.isNull("rewards")) {
				// No rewards -- nothing to acknowledge
				return;
			}
			JSONArray transactions = notificationObject.getJSONArray("rewards");
			int numberOfTransactions = transactions.length();
			// Uses a set, so an id repeated in the array is acknowledged once. An empty array
			// still reaches the acknowledgement, with no ids.
			transactionIds = new HashSet<String>();
			for(int i = 0; i < numberOfTransactions; i++) {
				transactionIds.add(
					transactions.getJSONObject(i).getString("transaction_id")
				);
			}
		} catch (JSONException e) {
			// A missing field or wrong type in any one element aborts the whole batch, so none of
			// its ids are acknowledged.
			Log.e("ProductTransactionsReceiver", "Error processing transaction notification", e);
			return;
		}
		
		// Acknowledge that we received the product transactions
		if (EvsaVio.isInitialized()) {
			EvsaVio.acknowledgeProductTransactions(transactionIds);
		} else {
			Log.e("ProductTransactionsReceiver", "SDK not initialized, cannot acknowledge transactions");
		}
	}
}
