package com.belvaren.sdk.monetization.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.belvaren.sdk.monetization.Tariff;

import java.util.ArrayList;
import java.util.List;

/**
 * Tariffs, payment methods enabled by the server and SMS transactions kept on the device.
 * Each operation opens and closes the database under a class-wide lock, as TransactionStorage
 * does, so sessions may overlap and close() has only to end an operation left open.
 */
public final class DatabaseSession {

	static final Class lock = DatabaseSession.class;
	private final Context context;
	private MonetizationSqlHelper helper;

	public DatabaseSession(Context context) {
		this.context = context;
	}

	private SQLiteDatabase open() {
		helper = new MonetizationSqlHelper(context);
		return MonetizationSqlHelper.getDatabase();
	}

	public final void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	private void execute(String sql, Object[] args) {
		synchronized (lock) {
			try {
				open().execSQL(sql, args);
			} finally {
				close();
			}
		}
	}

	private long count(String sql, String[] args) {
		synchronized (lock) {
			try {
				return DatabaseUtils.longForQuery(open(), sql, args);
			} finally {
				close();
			}
		}
	}

	public final boolean hasTariffs() {
		return count("SELECT count(*) FROM tariff", null) > 0;
	}

	/**
	 * The tariff whose amount is the price, or null.
	 */
	public final Tariff findTariff(Integer price) {
		return queryTariff("amount = ?", new String[] { String.valueOf(price) });
	}

	/**
	 * The tariff in the currency whose amount is nearest to the amount, or null when none is in
	 * that currency.
	 */
	public final Tariff findNearestTariff(String currency, Integer amount) {
		return queryTariff("currency = ? ORDER BY abs(amount - ?)", new String[] { currency, String.valueOf(amount) });
	}

	/**
	 * As findNearestTariff, among the tariffs whose rate, the amount in the original currency per
	 * unit of the amount, lies from minRate to maxRate.
	 */
	public final Tariff findNearestTariffWithRate(String currency, Integer amount, Integer minRate, Integer maxRate) {
		return queryTariff("currency = ? AND amount_in_original_currency >= amount * ? AND amount_in_original_currency <= amount * ?"
				+ " ORDER BY abs(amount - ?)", new String[] { currency, String.valueOf(minRate), String.valueOf(maxRate), String.valueOf(amount) });
	}

	private Tariff queryTariff(String condition, String[] args) {
		synchronized (lock) {
			try {
				Cursor cursor = open().rawQuery("SELECT * FROM tariff WHERE " + condition + " LIMIT 1", args);
				try {
					if (!cursor.moveToFirst()) {
						return null;
					}
					Tariff tariff = new Tariff(cursor.getString(cursor.getColumnIndex("currency")),
							cursor.getInt(cursor.getColumnIndex("amount")),
							cursor.getString(cursor.getColumnIndex("service_number")),
							cursor.getString(cursor.getColumnIndex("prefix")));
					tariff.setOriginalCurrency(cursor.getString(cursor.getColumnIndex("original_currency")));
					tariff.setAmountInOriginalCurrency(cursor.getInt(cursor.getColumnIndex("amount_in_original_currency")));
					return tariff;
				} finally {
					cursor.close();
				}
			} finally {
				close();
			}
		}
	}

	/**
	 * Replaces the stored tariffs with those of the operator, stamped with the time.
	 */
	final void replaceTariffs(List<Tariff> tariffs, String mcc, String mnc) {
		synchronized (lock) {
			SQLiteDatabase db = open();
			db.beginTransaction();
			try {
				db.execSQL("DELETE FROM tariff");
				for (Tariff tariff : tariffs) {
					db.execSQL("INSERT INTO tariff (currency, amount, service_number, prefix, original_currency,"
							+ " amount_in_original_currency, mcc, mnc, update_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] { tariff.getCurrency(), tariff.getAmount(), tariff.getServiceNumber(), tariff.getPrefix(),
									tariff.getOriginalCurrency(), tariff.getAmountInOriginalCurrency(), mcc, mnc, System.currentTimeMillis() });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				close();
			}
		}
	}

	/**
	 * Whether tariffs of the operator stored after the given time are there.
	 */
	final boolean hasTariffsSince(String mcc, String mnc, long time) {
		return count("SELECT count(*) FROM tariff WHERE mcc = ? AND mnc = ? AND update_date > ?",
				new String[] { mcc, mnc, String.valueOf(time) }) > 0;
	}

	public final boolean isMethodEnabled(String method) {
		return count("SELECT count(*) FROM payment_method WHERE name = ?", new String[] { method }) > 0;
	}

	public final void clearPaymentMethods() {
		execute("DELETE FROM payment_method", new Object[0]);
	}

	public final void addPaymentMethod(String method) {
		execute("INSERT INTO payment_method (name) VALUES (?)", new Object[] { method });
	}

	/**
	 * Records a sent SMS until the server confirms it.
	 */
	public final void insert(String uuid, String metaInfo, String tariff) {
		execute("INSERT INTO sms_transaction (uuid, meta_info, tariff) VALUES (?, ?, ?)", new Object[] { uuid, metaInfo, tariff });
	}

	public final void saveTariffForTransaction(String uuid, String metaInfo, String tariff) {
		execute("UPDATE sms_transaction SET tariff = ? WHERE uuid = ? OR meta_info = ?", new Object[] { tariff, uuid, metaInfo });
	}

	/**
	 * Records that the answer SMS for the guid came, with the meta info of its transaction. The
	 * record stays when the transaction is removed.
	 */
	public final void saveAnswer(String guid) {
		execute("INSERT INTO sms_answer (guid, meta_info) VALUES (?, (SELECT meta_info FROM sms_transaction WHERE uuid = ?))",
				new Object[] { guid, guid });
	}

	public final boolean isPaidByGuid(String guid) {
		return count("SELECT count(*) FROM sms_answer WHERE guid = ?", new String[] { guid }) > 0;
	}

	/**
	 * Whether an SMS paid with this meta info is recorded.
	 */
	public final boolean hasTransactionWithMetaInfo(String metaInfo) {
		return count("SELECT count(*) FROM sms_answer WHERE meta_info = ?", new String[] { metaInfo }) > 0;
	}

	public final void removeTransaction(String uuid) {
		execute("DELETE FROM sms_transaction WHERE uuid = ?", new Object[] { uuid });
	}

	final void addLogLine(String line) {
		execute("INSERT INTO transaction_log (line) VALUES (?)", new Object[] { line });
	}

	/**
	 * The stored log lines, oldest first, each as its id and text.
	 */
	final List<String[]> findLogLines() {
		synchronized (lock) {
			try {
				Cursor cursor = open().rawQuery("SELECT id, line FROM transaction_log ORDER BY id", null);
				try {
					List<String[]> result = new ArrayList<String[]>();
					while (cursor.moveToNext()) {
						result.add(new String[] { cursor.getString(0), cursor.getString(1) });
					}
					return result;
				} finally {
					cursor.close();
				}
			} finally {
				close();
			}
		}
	}

	final void removeLogLine(String id) {
		execute("DELETE FROM transaction_log WHERE id = ?", new Object[] { id });
	}
}
