/*
 * SQLiteOpenHelper for one database file with a single messages table, shared through a static
 * instance that counts its users. getDatabase raises the count and opens the writable database;
 * close lowers it, and only the last close shuts the helper.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's message database, shared by all callers: each getDatabase is paired with a
 * close, and the database is closed when the last user closes it.
 */
public final class DatabaseManager extends SQLiteOpenHelper {
	private static DatabaseManager instance;
	private final Context context;
	private int users;

	private DatabaseManager(Context context) {
		super(context, "obbelia.db", null, 1);
		this.context = context;
	}

	/** The one instance of the application. */
	public static synchronized DatabaseManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the instance, and the new one starts with a
		// user count of zero.
		if (instance == null || instance.context != app)
			instance = new DatabaseManager(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, product_name TEXT,"
				+ " product_type INTEGER, sku TEXT, status INTEGER, timestamp INTEGER, amount TEXT, currency TEXT,"
				+ " price_text TEXT, credit_name TEXT, credit_amount TEXT, payment_code TEXT, price_code TEXT, user_id TEXT,"
				+ " operator TEXT, shortcode TEXT, device_id TEXT, subscriber_id TEXT, multiplier REAL, double_opt_in INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized SQLiteDatabase getDatabase() {
		users++;
		return getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		// Two getDatabase calls then two closes: the count goes 2, 1, 0 and only the second close
		// calls super.close(); a close at zero does nothing.
		if (users > 0 && --users == 0)
			super.close();
	}
}
