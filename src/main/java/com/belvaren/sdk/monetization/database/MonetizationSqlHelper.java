/*
 * Opens the SDK's SQLite database and creates its five tables. All instances share one static
 * connection: the constructor opens it only when none is held, and getDatabase hands it out.
 * close() closes and clears it, so the next constructor opens it again. A helper must be
 * constructed before getDatabase is called, or getDatabase returns null.
 */
package com.belvaren.sdk.monetization.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for tariffs, payment methods, SMS transactions and the transaction log.
 */
final class MonetizationSqlHelper extends SQLiteOpenHelper {

	private static String databaseName = "monetization.db";

	/**
	 * One connection shared by all helper instances, opened by the first constructor and reopened
	 * after close() sets it to null.
	 */
	protected static SQLiteDatabase database;

	static SQLiteDatabase getDatabase() {
		return database;
	}

	MonetizationSqlHelper(Context context) {
		// Schema version 9; onUpgrade creates the tables only when the old version is below this
		// number.
		super(context, databaseName, null, 9);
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
		// A new database is built as an upgrade from version 0, so a fresh install gets the same
		// tables as an upgrade.
		onUpgrade(db, 0, 9);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("MONETIZATION", "MonetizationSqlHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
		if (oldVersion < 9) {
			db.execSQL("CREATE TABLE tariff (id INTEGER PRIMARY KEY AUTOINCREMENT, currency TEXT, amount INTEGER,"
					+ " service_number TEXT, prefix TEXT, original_currency TEXT, amount_in_original_currency INTEGER,"
					+ " mcc TEXT, mnc TEXT, update_date LONG)");
			db.execSQL("CREATE TABLE payment_method (name TEXT)");
			db.execSQL("CREATE TABLE sms_transaction (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, meta_info TEXT, tariff TEXT)");
			db.execSQL("CREATE TABLE sms_answer (guid TEXT, meta_info TEXT)");
			db.execSQL("CREATE TABLE transaction_log (id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT)");
		}
	}
}
