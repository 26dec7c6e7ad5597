/*
 * A plain record of one purchase, mapped to SQLite: save writes every field into the messages
 * table, and query reads rows back into new instances, newest first. The fields are
 * package-private so MessageBuilder can fill them directly; afterwards only payment code, user id
 * and status change, through setters. Status alone is read and written under the instance lock,
 * since processors set it on their own threads while other code reads it.
 */
package com.obbelia.android.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.Obbelia;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.PaymentResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One purchase: what is bought, at which price, and its status (Obbelia.MESSAGE_STATUS_*). It is
 * saved in the messages table of DatabaseManager; actions read it as the payment being made.
 */
public class BillingMessage {
	/** Broadcast on each status change while Obbelia.enablePaymentBroadcast is on. */
	public static final String ACTION_STATUS = "com.obbelia.android.action.PAYMENT_STATUS";

	/**
	 * -1 marks a message not yet in the table; save inserts it and replaces this with the new row
	 * id, which getMessageId then returns as text.
	 */
	long id = -1;
	String serviceId, productName, sku, amount, currency, priceText, creditName, creditAmount, paymentCode, priceCode,
			userId, operator, shortcode, deviceId, subscriberId;
	int productType, status, doubleOptIn;
	long timestamp;
	/**
	 * Defaults to 1.0, so a message built without a price keeps an unchanged credit count;
	 * setPrice copies the price's own multiplier.
	 */
	double multiplier = 1.0;

	public long getId() { return id; }
	public String getMessageId() { return Long.toString(id); }
	public String getServiceId() { return serviceId; }
	public String getProductName() { return productName; }
	public int getProductType() { return productType; }
	public String getSku() { return sku; }
	public String getAmount() { return amount; }
	public String getCurrency() { return currency; }
	public String getPriceText() { return priceText; }
	public String getCreditName() { return creditName; }
	public String getCreditAmount() { return creditAmount; }
	public String getPaymentCode() { return paymentCode; }
	public void setPaymentCode(String paymentCode) { this.paymentCode = paymentCode; }
	public String getPriceCode() { return priceCode; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getShortcode() { return shortcode; }
	public double getMultiplier() { return multiplier; }
	public int getDoubleOptIn() { return doubleOptIn; }
	public long getTimestamp() { return timestamp; }
	/**
	 * A synchronized pair: a processor thread updates the status while the screen or a broadcast
	 * reads it, and the lock makes each read see the last write.
	 */
	public synchronized int getStatus() { return status; }
	public synchronized void setStatus(int status) { this.status = status; }

	public PaymentResponse toPaymentResponse() {
		return new PaymentResponse(this);
	}

	/** Tells the app about the message's status (see broadcastStatus). */
	public void publish(Context context) {
		broadcastStatus(context, getStatus(), serviceId, productName);
	}

	/**
	 * Sends ACTION_STATUS with the RESULT_* extras when payment broadcasts are enabled, limited to
	 * holders of the permission given to enablePaymentBroadcast.
	 */
	public static void broadcastStatus(Context context, int status, String serviceId, String productName) {
		if (!Obbelia.isPaymentBroadcastEnabled(context))
			return;
		Intent intent = new Intent(ACTION_STATUS);
		intent.putExtra(ObbeliaActivity.RESULT_BILLINGSTATUS, status);
		intent.putExtra(ObbeliaActivity.RESULT_SERVICE_ID, serviceId);
		intent.putExtra(ObbeliaActivity.RESULT_PRODUCT_NAME, productName);
		// Mode 0 opens the preferences privately, and a missing entry yields null. sendBroadcast
		// with a null permission lets any receiver get the intent.
		String permission = context.getSharedPreferences("com.obbelia.android.PREFS", 0).getString("broadcast_permission", null);
		context.sendBroadcast(intent, permission);
	}

	public void save(SQLiteDatabase db) {
		ContentValues v = new ContentValues();
		v.put("service_id", serviceId);
		v.put("product_name", productName);
		v.put("product_type", productType);
		v.put("sku", sku);
		v.put("status", getStatus());
		v.put("timestamp", timestamp);
		v.put("amount", amount);
		v.put("currency", currency);
		v.put("price_text", priceText);
		v.put("credit_name", creditName);
		v.put("credit_amount", creditAmount);
		v.put("payment_code", paymentCode);
		v.put("price_code", priceCode);
		v.put("user_id", userId);
		v.put("operator", operator);
		v.put("shortcode", shortcode);
		v.put("device_id", deviceId);
		v.put("subscriber_id", subscriberId);
		v.put("multiplier", multiplier);
		v.put("double_opt_in", doubleOptIn);
		// An unsaved message is inserted. db.insert returns -1 on error, which leaves id at -1, so
		// the next save tries an insert again. A saved message is updated by its _id.
		if (id < 0)
			id = db.insert("messages", null, v);
		else
			db.update("messages", v, "_id = ?", new String[] { Long.toString(id) });
	}

	public static BillingMessage findById(SQLiteDatabase db, long id) {
		List<BillingMessage> l = query(db, "_id = ?", new String[] { Long.toString(id) });
		// Row ids are unique, so at most one row matches; no match gives null.
		return l.isEmpty() ? null : l.get(0);
	}

	/** The newest message for the product, or null. */
	public static BillingMessage findByProduct(SQLiteDatabase db, String serviceId, String productName) {
		// Several purchases of one product may be stored; the query's order puts the latest first,
		// so that one is returned.
		List<BillingMessage> l = query(db, "service_id = ? AND product_name = ?", new String[] { serviceId, productName });
		return l.isEmpty() ? null : l.get(0);
	}

	/** All messages, newest first. */
	public static List<BillingMessage> findAll(SQLiteDatabase db) {
		return query(db, null, null);
	}

	private static List<BillingMessage> query(SQLiteDatabase db, String where, String[] args) {
		List<BillingMessage> result = new ArrayList<BillingMessage>();
		// Null columns select every column. Ordering by timestamp, then _id, both descending,
		// settles ties between messages saved in the same millisecond: the later insert comes
		// first.
		Cursor c = db.query("messages", null, where, args, null, null, "timestamp DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				BillingMessage m = new BillingMessage();
				// getColumnIndexOrThrow throws if the table lacks a column, rather than reading
				// from a wrong index.
				m.id = c.getLong(c.getColumnIndexOrThrow("_id"));
				m.serviceId = str(c, "service_id");
				m.productName = str(c, "product_name");
				m.productType = c.getInt(c.getColumnIndexOrThrow("product_type"));
				m.sku = str(c, "sku");
				m.status = c.getInt(c.getColumnIndexOrThrow("status"));
				m.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				m.amount = str(c, "amount");
				m.currency = str(c, "currency");
				m.priceText = str(c, "price_text");
				m.creditName = str(c, "credit_name");
				m.creditAmount = str(c, "credit_amount");
				m.paymentCode = str(c, "payment_code");
				m.priceCode = str(c, "price_code");
				m.userId = str(c, "user_id");
				m.operator = str(c, "operator");
				m.shortcode = str(c, "shortcode");
				m.deviceId = str(c, "device_id");
				m.subscriberId = str(c, "subscriber_id");
				m.multiplier = c.getDouble(c.getColumnIndexOrThrow("multiplier"));
				m.doubleOptIn = c.getInt(c.getColumnIndexOrThrow("double_opt_in"));
				result.add(m);
			}
		} finally {
			// Closed even when a column lookup throws, so the cursor is not left open.
			c.close();
		}
		return result;
	}

	private static String str(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
