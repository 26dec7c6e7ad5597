/*
 * refresh reads all messages, newest first, and keeps the pending ones younger than FOLLOW_MS.
 * getPendingCount and getPending report the last refresh and are empty before the first one.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.Obbelia;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved messages whose status is still to be followed: pending ones sent in the last 12 hours.
 */
public class MessageStore {
	/**
	 * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
	 */
	static final long FOLLOW_MS = 43200000L;

	private final Context context;
	private List<BillingMessage> pending = new ArrayList<BillingMessage>();

	public MessageStore(Context context) {
		this.context = context;
	}

	public void refresh() {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		SQLiteDatabase db = dm.getDatabase();
		try {
			List<BillingMessage> result = new ArrayList<BillingMessage>();
			for (BillingMessage m : BillingMessage.findAll(db))
				if (m.getStatus() == Obbelia.MESSAGE_STATUS_PENDING && System.currentTimeMillis() - m.getTimestamp() < FOLLOW_MS)
					result.add(m);
			// Swapped in whole, so a list handed out earlier by getPending is never changed by a
			// later refresh.
			pending = result;
		} finally {
			dm.close();
		}
	}

	public int getPendingCount() {
		return pending.size();
	}

	public List<BillingMessage> getPending() {
		return pending;
	}
}
