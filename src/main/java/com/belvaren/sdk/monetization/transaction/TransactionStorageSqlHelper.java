/*
 * Opens the transaction database at schema version 9 and keeps one handle in a static field that
 * every helper instance shares. The constructor opens a writable handle only when none is held,
 * and close releases it and clears the field so the next helper reopens it.
 */
package com.belvaren.sdk.monetization.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class TransactionStorageSqlHelper extends SQLiteOpenHelper {

	private static String databaseDirectory = "/data/data/com.belvaren.sdk.monetization/databases/";

	private static String databaseName = "transaction_storage.db";

	protected static SQLiteDatabase database;

	static SQLiteDatabase getDatabase() {
		return database;
	}

	private final Context context;

	public TransactionStorageSqlHelper(Context context) {
		// This version must match the 9 used in onCreate and onUpgrade.
		super(context, databaseName, null, 9);
		this.context = context;
		if (database == null) {
			database = getWritableDatabase();
		}
	}

	@Override
	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		super.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// A fresh database takes the same path as an upgrade from version 0.
		onUpgrade(db, 0, 9);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		Log.i("MONETIZATION",
				"TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion +
				", newVersion=" + newVersion);
		// Any older version gets the CREATE TABLE statement; a database already at 9 runs nothing.
		if (oldVersion < 9) {
			String sql = "CREATE TABLE transaction_list ( " +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					" payment_method INTEGER, " +
					" meta_info TEXT, " +
					" transaction_id TEXT, " +
					" money_charged INTEGER, " +
					" monetization_server_informed INTEGER, " +
					" application_server_informed INTEGER" +
					", product_name TEXT" +
					", android_application_informed_about_money_charged INTEGER" +
					", android_application_informed_about_confirmation INTEGER" +
					",  event_date TEXT" +
					")";

			Log.d("MONETIZATION",
					"TransactionStorageSQLHelper, upgradeToVersion9: " + sql);
			db.execSQL(sql);
		}
	}
}
