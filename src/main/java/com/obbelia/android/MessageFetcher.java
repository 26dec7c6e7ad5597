/*
 * Sends a signed message request with the service, the product, and this device's subscriber and
 * device ids, then parses the payments that come back. Only payments for the asked product are
 * merged into the database: one with no saved row is inserted, otherwise the saved row takes its
 * status and payment code.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.BillingMessage;

import java.util.List;

/**
 * Restores a product's purchase: asks the server for the product's payments and keeps the newest
 * in the database.
 */
public class MessageFetcher extends BaseAction {
	private final SQLiteDatabase database;

	public MessageFetcher(Context context, SQLiteDatabase database) {
		super(context);
		this.database = database;
	}

	/** @return false when the server could not be asked */
	public boolean fetch(String serviceId, String appSecret, String productName) {
		try {
			List payments = PaymentsParser.parse(fetch(StringUtils.signedUri("message", appSecret, "service_id", serviceId,
					"product_name", productName, "subscriber_id", DeviceUtils.getSubscriberId(context), "device_id",
					DeviceUtils.getDeviceId(context))));
			// If several entries match productName, the first is inserted and each later one
			// overwrites that row's status and payment code, so the values of the last one listed
			// stay.
			for (Object o : payments) {
				BillingMessage p = (BillingMessage) o;
				if (!productName.equals(p.getProductName()))
					continue;
				BillingMessage local = BillingMessage.findByProduct(database, serviceId, productName);
				if (local == null) {
					p.save(database);
				} else {
					local.setStatus(p.getStatus());
					local.setPaymentCode(p.getPaymentCode());
					local.save(database);
				}
			}
			return true;
		} catch (java.io.IOException e) {
			DebugLog.logError("Message fetch failed", e);
			return false;
		}
	}
}
