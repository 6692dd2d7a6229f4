/*
 * Pulls this device's transaction list from the monetization server once and merges it into local
 * transaction storage. The request URL carries the promotion id and whichever of phone number,
 * account and IMEI are non-blank; if no promotion id is available the method returns before any
 * request. Each server entry is looked up by its transaction id, inserted when absent and
 * otherwise has its informed flags raised. A persistent setting records success so later calls
 * return at once; a failure leaves it unset, and the whole list is fetched again next time.
 */
package com.belvaren.sdk.monetization.transaction;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.HttpContentReader;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.database.ServerSettingsManager;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransactionRestorer {

	private final Context context;
	final String transactionsPath = "/api1/transaction_list/get_transactions?";

	public TransactionRestorer(Context context) {
		this.context = context;
	}

	/**
	 * If transactions aren't yet restored, get them from the monetization
	 * server and restore them in local database. 
	 * If everything is fine, store "restored" flag and do not try to restore them again.
	 */
	public final void restoreTransactionsFromServer() {
		ServerSettingsManager sharedSettingsManager = new ServerSettingsManager(
				context);
		// Defaults to false, so the first call always reaches the server; the flag is set only
		// after every entry is merged.
		if (sharedSettingsManager.getBooleanSetting(
				"transaction_list_got_from_the_server", false)) {
			Log.d("MONETIZATION",
					"restoreTransactionsFromServer: already all transactions are restored");
			return;
		}
		DeviceInfo deviceInfo = new DeviceInfo(context);
		String url = deviceInfo.getServerHost() + transactionsPath;
		String deviceId = deviceInfo.getPhoneNumber();
		// The same variable is reused for phone number, account and IMEI; null or blank values are
		// left out of the URL.
		if ((deviceId != null) && (deviceId.trim().length() != 0)) {
			url = url + "&phone_number=" + deviceId;
		}
		deviceId = deviceInfo.getAndroidAccount(null);
		if ((deviceId != null) && (deviceId.trim().length() != 0)) {
			url = url + "&account=" + deviceId;
		}
		deviceId = deviceInfo.getImei();
		if ((deviceId != null) && (deviceId.trim().length() != 0)) {
			url = url + "&imei=" + deviceId;
		}
		try {
			url += "&promotion=" + deviceInfo.getPromotionId();
		} catch (PurchaseConfigurationException e) {
			Log.w("MONETIZATION",
					"updatePaymentMethods: unable to get promotion id", e);
			return;
		}
		Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);
		int count = 0;
		int index = 0;
		try {
			String httpResult = HttpContentReader.readHttpContent(url);
			// A null body ends the restore without logging, leaving the flag unset.
			if (httpResult == null) {
				return;
			}
			JSONObject jsonObject = new JSONObject(httpResult);
			Object error = jsonObject.get("error");
			// Only an Integer zero counts as success; a missing key makes get throw, which the
			// catch below logs.
			if (!Integer.valueOf(0).equals(error)) {
				return;
			}
			JSONArray transactions = jsonObject.getJSONArray("transactions");
			count = transactions.length();
			if (transactions.length() > 0)
				for (int i = 0; i < transactions.length(); i++) {
					index = i;
					JSONObject json = transactions.getJSONObject(i);
					String serverTransactionId = json
							.getString("transaction_id");
					int serverTransactionPaymentMethodOrdinalId = json
							.getInt("payment_method");
					// The server numbers payment methods from 1, so 1 maps to the first constant;
					// 0 or a value past the last constant throws and aborts the rest of the list.
					PaymentMethod serverTransactionPaymentMethod = PaymentMethod.values()[(serverTransactionPaymentMethodOrdinalId - 1)];
					String serverTransactionMeta = json
							.getString("meta_info");
					String serverTransactionProductName = json
							.getString("product_name");
					String serverTransactionEventDate = json
							.getString("event_date");
					boolean serverTransactionAppServerInformed = json
							.getBoolean("app_server_informed");
					TransactionStorage transactionStorage = new TransactionStorage(
							context);
					TransactionRecord existingTransaction = transactionStorage
							.findByTransactionId(serverTransactionId);
					// Matching on transaction id stops a retry after a partial failure from
					// duplicating rows already inserted.
					if (existingTransaction == null) {
						// Server entries are stored as charged and as already known to the
						// monetization server.
						transactionStorage.insertTransaction(
								serverTransactionPaymentMethod,
								serverTransactionId,
								serverTransactionProductName,
								serverTransactionMeta,
								true,
								true,
								serverTransactionAppServerInformed,
								new SimpleDateFormat(
										"yyyy-MM-dd hh:mm:ss")
								.parse(serverTransactionEventDate));

						Log.d("MONETIZATION",
								"insert transaction from server with id "
										+ serverTransactionId);
					} else {
						long transactionRowId = existingTransaction.getId();
						transactionStorage.markMonetizationServerInformed(transactionRowId);
						// Flags are only raised here, never cleared, so a false value from the
						// server leaves a locally set flag in place.
						if (serverTransactionAppServerInformed)
							transactionStorage.markApplicationServerInformed(transactionRowId);
						Log.d("MONETIZATION",
								"updated transaction from server with id "
										+ serverTransactionId);
					}
				}
			sharedSettingsManager
					.setSettingEnabled("transaction_list_got_from_the_server");
			return;
		} catch (Exception e) {
			// index and count show which entry failed, such as 'i=2 of 5'.
			Monetization.errorLog(context,
					"restoreTransactionsFromServer exception: "
							+ e.toString() + " for i=" + index + " of " + count, e);
			return;
		}
	}
}
