/*
 * Keeps a local SQLite record of product transactions, one row per remote transaction id, and
 * answers queries for the highest local id and the summed quantity per SKU. DatabaseHelper defines
 * the schema at version 1. Each public method wraps its SQL in a StatementBlock handed to the
 * shared SQLiteConnectionHelper and returns what execute gives back. The unique remote_id column
 * makes createTransaction repeatable: a remote id seen before adds no row.
 */
package com.evsavio.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.evsavio.android.sqlite.SQLiteConnectionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores product transactions locally
 */
public class ProductTransactionManagerImpl implements ProductTransactionManager {
/**
 * Table and column names are shared by the schema in DatabaseHelper and by every query, so a
 * rename here changes both together.
 */
public static class TransactionTable {
	public static final String NAME = "product_transaction";
	
	/**
	 * Extends BaseColumns to reuse its _ID name as the autoincrement primary key.
	 */
	public static class Columns implements BaseColumns {
		public static final String REMOTE_ID = "remote_id";
		public static final String SKU = "sku";
		public static final String QUANTITY = "quantity";
	}
}

static class DatabaseHelper extends SQLiteOpenHelper {
	DatabaseHelper(Context context) {
		// Uses schema version 1 with no cursor factory, and raising this number leads to
		// onUpgrade, which throws.
		super(context, "com.evsavio.android.ProductTransactionManager.db", null, 1);
	}
	
	@Override public void onCreate(SQLiteDatabase db) {
		// remote_id is not null and unique, and the insert or ignore in createTransaction relies
		// on that to skip duplicates.
		db.execSQL(
			"create table " + TransactionTable.NAME + " ("
				+ TransactionTable.Columns._ID + " integer primary key autoincrement"
				+ ", " + TransactionTable.Columns.REMOTE_ID + " text not null unique"
				+ ", " + TransactionTable.Columns.SKU + " text not null"
				+ ", " + TransactionTable.Columns.QUANTITY + " integer not null"
			+ ")"
		);
		db.execSQL(
			"create index " + TransactionTable.NAME + "__IDX__" + TransactionTable.Columns.REMOTE_ID + " on "
				+ TransactionTable.NAME
				+ "(" + TransactionTable.Columns.REMOTE_ID + ")"
		);
	}

	/**
	 * Any version change makes opening the database throw, so the constructor's version must stay
	 * 1 while this method stays as it is.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new UnsupportedOperationException(
			"Cannot upgrade from version [" + oldVersion + "] to version [" + newVersion + "]"
		);
	}
}

private final SQLiteConnectionHelper connectionHelper;

ProductTransactionManagerImpl(Context applicationContext) {
	this.connectionHelper =
		new SQLiteConnectionHelper(
			new DatabaseHelper(applicationContext)
		);
}

/* (non-Javadoc)
 * @see com.evsavio.android.ProductTransactionManager#createTransaction(java.lang.String, java.lang.String, int)
 */
@Override
public long createTransaction(final String remoteId, final String sku,
		final int quantity) {
	// Perform a sanity check on the inputs
	if (null == remoteId || remoteId.equals("")) {
		// These checks throw before any statement is compiled, so an empty id, an empty SKU or a
		// quantity of 0 or less never reaches the table.
		throw new IllegalArgumentException("remoteId must be a non-empty string");
	} else if (null == sku || sku.equals("")) {
		throw new IllegalArgumentException("sku must be a non-empty string");
	} else if (quantity < 1) {
		throw new IllegalArgumentException("Invalid quantity [ " + quantity + "] (must be positive)");
	}
	
	// Perform the insert
	return this.connectionHelper.execute(
		new SQLiteConnectionHelper.StatementBlock<Long>() {
			@Override
			public Long withDatabase(SQLiteDatabase database) {
				// insert or ignore turns a duplicate remote_id into a no-op instead of a
				// constraint error, so repeated notifications for one transaction add no second
				// row.
				SQLiteStatement statement =
					database.compileStatement(
						"insert or ignore into " + TransactionTable.NAME
						+ "(" + TransactionTable.Columns.REMOTE_ID
							+ "," + TransactionTable.Columns.SKU
							+ "," + TransactionTable.Columns.QUANTITY
						+ ") values (?, ?, ?)");
				try {
					statement.bindString(1, remoteId);
					statement.bindString(2, sku);
					statement.bindLong(3, quantity);
					long localId = statement.executeInsert();
					// A row id of 0 is reported as -1. Any other value from executeInsert is
					// returned as is, including the -1 it gives when no row was inserted.
					return (localId != 0) ? localId : -1;
				} finally {
					// Closed in finally so the compiled statement is released even when binding or
					// the insert throws.
					statement.close();
				}
			}
		}
	);
}

/* (non-Javadoc)
 * @see com.evsavio.android.ProductTransactionManager#getMaxTransactionId()
 */
@Override
public long getMaxTransactionId() {
	// Ordering by _id descending with a limit of 1 yields the highest id. For example, rows with
	// _id 1, 2 and 5 give 5, and an empty table gives -1.
	return this.connectionHelper.execute(
		new SQLiteConnectionHelper.StatementBlock<Long>() {
			@Override
			public Long withDatabase(SQLiteDatabase database) {
				// First, attempt to query the max of _all_ transactions
				Cursor cursor =
						database.query(
							// Set the table to query on
							TransactionTable.NAME,
							// Only query for the transaction id
							new String[] { TransactionTable.Columns._ID },
							// Query for all rows
							null, null,
							// No group-by
							null,
							// No having
							null,
							// Order descending on id
							TransactionTable.Columns._ID + " desc",
							// Only query for one result
							"1"
						);
					try {
						return (cursor.moveToFirst())
								? cursor.getLong(0)
								: -1l;
					} finally {
						cursor.close();
					}
			}
		}
	);
}

/* (non-Javadoc)
 * @see com.evsavio.android.ProductTransactionManager#getQuantityPurchasedBySku()
 */
@Override
public Map<String, Integer> getQuantityPurchasedBySku() {
	// Sums quantity per SKU in SQL. For example, rows (a,1), (a,2) and (b,1) give {a=3, b=1}.
	return this.connectionHelper.execute(
		new SQLiteConnectionHelper.StatementBlock<Map<String, Integer>>() {
			@Override
			public Map<String, Integer> withDatabase(SQLiteDatabase database) {
				// Stays null until the first row is read, so an empty table returns null rather
				// than an empty map, and callers must check for null.
				Map<String, Integer> quantityBySku = null;
				Cursor cursor =
					database.query(
						// Query the transaction table
						TransactionTable.NAME,
						// SKU and sum total
						new String[] {
							TransactionTable.Columns.SKU,
							"SUM(" + TransactionTable.Columns.QUANTITY + ")"
						},
						// All rows
						null,
						// No selection arguments
						null,
						// Grouping by SKU
						TransactionTable.Columns.SKU,
						// No having
						null,
						null
					);
				try {
					while(cursor.moveToNext()) {
						if (null == quantityBySku) {
							quantityBySku = new HashMap<String, Integer>();
						}
						quantityBySku.put(cursor.getString(0), cursor.getInt(1));
					}
				} finally {
					cursor.close();
				}
				return quantityBySku;
			}
		}
	);
}
}
