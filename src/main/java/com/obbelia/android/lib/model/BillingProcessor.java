/*
 * Base of the billing processors. init and setConfig must come before send, since subclasses read
 * context, database and config from these fields. complete is how a subclass ends a payment: it
 * saves first, then notifies.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DatabaseManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a message the way the service bills it and reports the message, saved with its new
 * status, to the listener.
 */
public abstract class BillingProcessor {
	protected Context context;
	protected DatabaseManager database;
	protected ServiceDetails config;
	protected volatile PaymentListener listener;
	protected final Map<String, String> params = new HashMap<String, String>();
	protected volatile boolean stopped;

	public void init(Context context, DatabaseManager database) {
		this.context = context;
		this.database = database;
	}

	public void setConfig(ServiceDetails config) {
		this.config = config;
	}

	public void setListener(PaymentListener listener) {
		this.listener = listener;
	}

	/** A value for the payment's requests (operator codes, what the user entered). */
	public void setParam(String name, String value) {
		synchronized (params) {
			params.put(name, value);
		}
	}

	public void stop() {
		stopped = true;
	}

	public abstract void send(BillingMessage message);

	/**
	 * Opens the database for this one write and closes it in finally, so a failed save still
	 * releases it.
	 */
	protected void save(BillingMessage message) {
		SQLiteDatabase db = database.getDatabase();
		try {
			message.save(db);
		} finally {
			database.close();
		}
	}

	protected void complete(BillingMessage message) {
		save(message);
		// Read once into a local, since setListener may clear the field from another thread
		// between the check and the call.
		PaymentListener l = listener;
		if (l != null)
			l.onPaymentComplete(message);
	}
}
