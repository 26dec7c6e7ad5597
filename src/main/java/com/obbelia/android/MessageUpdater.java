/*
 * Builds a status query from the message's service id, message id, product name and user id, with
 * a null secret so it carries no sig. ResponseParser writes status, user id and payment code
 * straight into the message, which is then saved.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.BillingMessage;

import java.io.IOException;

/**
 * Asks the server for a sent message's status (a DCB_XML answer) and saves it.
 */
public class MessageUpdater extends BaseAction {
	private final SQLiteDatabase database;

	public MessageUpdater(Context context, SQLiteDatabase database) {
		super(context);
		this.database = database;
	}

	/** @return false when the status could not be had; the message is then unchanged */
	public boolean update(BillingMessage message) {
		try {
			new ResponseParser(context, null, message).parse(fetch(StringUtils.signedUri("status", null, "service_id",
					message.getServiceId(), "message_id", message.getMessageId(), "product_name", message.getProductName(),
					"user_id", message.getUserId())));
			// Reached only when parse returns normally, so an error answer never gets saved.
			message.save(database);
			return true;
		} catch (IOException e) {
			DebugLog.logError("Message update failed", e);
			return false;
		}
	}
}
