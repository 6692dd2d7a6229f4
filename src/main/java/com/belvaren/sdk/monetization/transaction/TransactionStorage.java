/*
 * Stores payment transactions in a SQLite table and reads them back as TransactionRecord objects.
 * Every public operation takes the same class-wide lock, builds a helper that opens the shared
 * database, does its work and closes the database in a finally block, so no handle outlives a call
 * and one thread cannot close the database while another uses it. Rows carry boolean flags stored
 * as 1 or 0; setFlag raises one, resetAndroidInformedFlags is the only method that lowers any, and
 * getUninformedTransactions filters on the two Android-application flags.
 */
package com.belvaren.sdk.monetization.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.TransactionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Save, load and update information about transactions.
 */
public class TransactionStorage {

	/**
	 * Non-null only between openDatabase and closeDatabase inside one locked call.
	 */
	TransactionStorageSqlHelper dbHelper;
	Context context;
	/**
	 * Static, so it serialises all instances, matching the static database handle the helper
	 * shares across them.
	 */
	static final Class lock = TransactionStorage.class;

	/**
	 * Initialize the storage.
	 */
	public TransactionStorage(Context context) {
		// Fails at construction rather than at the first database call.
		if (context == null) {
			throw new RuntimeException(
					"TransactionStorageDbAdapter constructor received null instead of context");
		}
		this.context = context;
	}

	/**
	 * Open the database.
	 */
	private void openDatabase() {
		if (this.context == null) {
			throw new RuntimeException(
					"TransactionStorageDbAdapter received null instead of context");
		}
		// The helper constructor opens the shared database when no handle is held; operations then
		// read it through TransactionStorageSqlHelper.getDatabase.
		dbHelper = new TransactionStorageSqlHelper(context);
	}

	/**
	 * Close the database.
	 */
	private void closeDatabase() {
		// Closes the shared handle as well as the helper, so the next operation reopens it.
		dbHelper.close();
		dbHelper = null;
	}

	/**
	 * Save payment transaction information.
	 */
	public final long insertTransaction(PaymentMethod paymentMethod,
			String transactionId, String productName, String metaInfo,
			boolean isMoneyCharged, boolean transactionIsToMonetizationServerInformed,
			boolean transactionIsToApplicationServerInformed, Date date) {
		synchronized (lock) {
			openDatabase();
			try {
				ContentValues values = new ContentValues();
				// Stored zero-based, the same index fromCursor uses to look the constant up again.
				values.put("payment_method",
						Integer.valueOf(paymentMethod.ordinal()));
				values.put("transaction_id", transactionId);
				values.put("money_charged", isMoneyCharged);
				values.put("meta_info", metaInfo);
				values.put("application_server_informed",
						transactionIsToApplicationServerInformed);
				values.put("monetization_server_informed",
						transactionIsToMonetizationServerInformed);
				values.put("product_name", productName);
				// New rows always start with both Android-application flags lowered, so they count
				// as uninformed.
				values.put("android_application_informed_about_money_charged", false);
				values.put("android_application_informed_about_confirmation", false);
				// A null date stamps the event with the current time.
				if (date == null) {
					date = new Date();
				}
				// Written with toGMTString, a form that Date.parse in fromCursor reads back.
				values.put("event_date", date.toGMTString());
				SQLiteDatabase db = TransactionStorageSqlHelper.getDatabase();
				// Returns the new row id; a failed insert throws, and the finally block still
				// closes the database.
				return db.insertOrThrow("transaction_list", null, values);
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Mark monetization server informed about transaction.
	 */
	public final void markMonetizationServerInformed(long id) {
		setFlag(id, "monetization_server_informed");
	}

	/**
	 * Mark application server informed about transaction.
	 */
	public final void markApplicationServerInformed(long id) {
		setFlag(id, "application_server_informed");
	}

	/**
	 * Mark android application informed about transaction.
	 */
	public final void markAndroidInformed(int id,
			boolean aboutMoneyCharged, boolean aboutConfirmation) {
		// Each true argument sets its flag in its own locked open-update-close cycle; with both
		// false nothing is written.
		if (aboutMoneyCharged) {
			setFlag(id,
					"android_application_informed_about_money_charged");
		}
		if (aboutConfirmation) {
			setFlag(id,
					"android_application_informed_about_confirmation");
		}
	}

	/**
	 * Set money_charged flag to 1
	 */
	public final void markMoneyCharged(int id) {
		setFlag(id, "money_charged");
	}

	/**
	 * Set the <code>flagName</code> flag to true for transaction with the <code>transactionStorageId</code>.
	 */
	public final void setFlag(long transactionStorageId, String flagName) {
		synchronized (lock) {
			openDatabase();
			try {
				ContentValues values = new ContentValues();
				// flagName is used as the column name and must be one of the table's columns; the
				// value is written as 1. An id with no row updates nothing and raises no error.
				values.put(flagName, true);
				SQLiteDatabase db = TransactionStorageSqlHelper.getDatabase();
				db.update("transaction_list", values, "id=?",
						new String[] { Long.toString(transactionStorageId) });
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Return uninformed transactions.
	 * 
	 * @param skipAndroidApplicationInformedAboutMoneyCharged: 
	 * 		if true, return unnotified transactions.
	 * @param skipAndroidApplicationInformedAboutConfirmation: 
	 * 		if true, return transactions without confirmation notifications.
	 */
	public final List<TransactionRecord> getUninformedTransactions(
			boolean skipAndroidApplicationInformedAboutMoneyCharged,
			boolean skipAndroidApplicationInformedAboutConfirmation) {
		synchronized (lock) {
			openDatabase();
			try {
				// '1=1' gives each optional filter a WHERE to follow with AND; with both arguments
				// false every row is returned.
				String sql = "SELECT * FROM transaction_list" + " WHERE 1=1";
				if (skipAndroidApplicationInformedAboutMoneyCharged) {
					sql += " AND not android_application_informed_about_money_charged";
				}
				if (skipAndroidApplicationInformedAboutConfirmation) {
					sql += " AND not android_application_informed_about_confirmation";
				}
				// Newest first, since ids autoincrement.
				sql += " order by id desc";
				SQLiteDatabase db = TransactionStorageSqlHelper.getDatabase();
				Cursor cursor = db.rawQuery(sql, new String[0]);
				try {
					List<TransactionRecord> result = new ArrayList<TransactionRecord>();
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							result.add(TransactionStorage.fromCursor(cursor));
							cursor.moveToNext();
						}
					}
					// An empty result yields an empty list, never null.
					return result;
				} finally {
					if ((cursor != null) && (!cursor.isClosed())) {
						cursor.close();
					}
				}
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Return a transaction with specified transaction id, or null if there isn't such a one.
	 */
	public final TransactionRecord findByTransactionId(String transactionId) {
		synchronized (lock) {
			openDatabase();
			try {
				String sql = "SELECT * FROM transaction_list"
						+ " WHERE transaction_id = ?";
				SQLiteDatabase db = TransactionStorageSqlHelper.getDatabase();
				Cursor cursor = db.rawQuery(sql, new String[] { transactionId });
				try {
					// Duplicates are logged but not rejected; the first row the query yields is
					// returned.
					if (cursor.getCount() > 1) {
						Monetization
								.errorLog(
										context,
										"findByTransactionId for "
												+ transactionId
												+ " found more than one record");
					}
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						return TransactionStorage.fromCursor(cursor);
					}
					return null;
				} finally {
					if ((cursor != null) && (!cursor.isClosed())) {
						cursor.close();
					}
				}
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * Maps the row at the cursor's current position, so callers must position the cursor first;
	 * flag columns become true for any value above 0.
	 */
	private static TransactionRecord fromCursor(Cursor cursor) {
		TransactionRecord result = new TransactionRecord();
		result.setId(cursor.getInt(cursor.getColumnIndex("id")));
		TransactionInfo transactionInfo = result.getTransactionInfo();
		transactionInfo.setPaymentMethod(PaymentMethod.values()[cursor
				.getInt(cursor.getColumnIndex("payment_method"))]);
		transactionInfo.setTransactionId(cursor.getString(cursor
				.getColumnIndex("transaction_id")));
		transactionInfo.setMetaInfo(cursor.getString(cursor
				.getColumnIndex("meta_info")));
		transactionInfo
				.setAndroidApplicationInformedAboutMoneyCharged(cursor
						.getInt(
								cursor.getColumnIndex("android_application_informed_about_money_charged"))
						> 0);
		transactionInfo
		.setAndroidApplicationInformedAboutConfirmation(cursor
				.getInt(
						cursor.getColumnIndex("android_application_informed_about_confirmation"))
				> 0);
		transactionInfo.setMonetizationServerInformed(cursor
				.getInt(cursor.getColumnIndex("monetization_server_informed"))
				> 0);
		transactionInfo
				.setApplicationServerInformed(cursor.getInt(cursor
						.getColumnIndex("application_server_informed")) > 0);
		transactionInfo.setProductName(cursor.getString(cursor
				.getColumnIndex("product_name")));
		String transactionDateGmtString = cursor.getString(cursor
				.getColumnIndex("event_date"));
		// Date.parse reverses the toGMTString text written by insertTransaction.
		transactionInfo.setTransactionDate(new Date(Date
				.parse(transactionDateGmtString)));
		transactionInfo.setMoneyCharged(cursor.getInt(cursor
				.getColumnIndex("money_charged")) > 0);
		return result;
	}

	/**
	 *  Reset the android application informed flags of all transactions.
	 */
	public final void resetAndroidInformedFlags() {
		synchronized (lock) {
			openDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("android_application_informed_about_money_charged",
						false);
				values.put("android_application_informed_about_confirmation",
						false);
				SQLiteDatabase db = TransactionStorageSqlHelper.getDatabase();
				// An empty where clause updates every row, so afterwards every transaction counts
				// as uninformed to the Android application again.
				db.update("transaction_list", values, "", new String[0]);
			} finally {
				closeDatabase();
			}
		}
	}
}
