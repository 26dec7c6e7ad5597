/*
 * Sends a signed history query with the service, subscriber and device ids and count, then merges
 * each payment returned into the database by matching it against the saved messages. Matched rows
 * are written only when their status differs; unmatched payments are inserted as new rows.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.BillingMessage;

import java.io.IOException;
import java.util.List;

/**
 * Brings the subscriber's payments the server lists into the database: a payment already saved
 * (same product, same minute: the server's times are to the minute) takes the server's status,
 * others are added.
 */
public class PurchaseHistorySync extends BaseAction {
	private final String serviceId, appSecret, subscriberId, deviceId;
	private final SQLiteDatabase database;

	public PurchaseHistorySync(Context context, String serviceId, String appSecret, String subscriberId, String deviceId,
			SQLiteDatabase database) {
		super(context);
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.subscriberId = subscriberId;
		this.deviceId = deviceId;
		this.database = database;
	}

	/** @return false when the server could not be asked */
	public boolean sync(int count) {
		try {
			List payments = PaymentsParser.parse(fetch(StringUtils.signedUri("history", appSecret, "service_id", serviceId,
					"subscriber_id", subscriberId, "device_id", deviceId, "count", Integer.toString(count))));
			// Saved rows are read once, before the loop, so payments inserted in this pass are not
			// matched against later ones; two server entries for one product in the same minute
			// both become rows.
			List<BillingMessage> local = BillingMessage.findAll(database);
			for (Object o : payments) {
				BillingMessage p = (BillingMessage) o;
				BillingMessage same = null;
				// Integer division groups times by minute: 60000 and 119999 ms both give 1 and
				// match, but 120000 gives 2. A null server product never matches. If several saved
				// rows match, the last one wins.
				for (BillingMessage m : local)
					if (m.getTimestamp() / 60000 == p.getTimestamp() / 60000 && p.getProductName() != null && p.getProductName().equals(m.getProductName()))
						same = m;
				if (same == null) {
					p.save(database);
				} else if (same.getStatus() != p.getStatus()) {
					same.setStatus(p.getStatus());
					same.save(database);
				}
			}
			return true;
		} catch (IOException e) {
			DebugLog.logError("History sync failed", e);
			return false;
		}
	}
}
