package com.belvaren.sdk.monetization.database;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.util.Base64Encoder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the payments: each line goes to logcat and is stored until it is sent to the server.
 */
public final class TransactionLog {
	private final Context context;

	public TransactionLog(Context context) {
		this.context = context;
	}

	public final void logMessage(String paymentMethod, String transactionId, String message, boolean error) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + paymentMethod + " " + transactionId
				+ (error ? " ERROR " : " ") + message;
		if (error) {
			Log.e("MONETIZATION", line);
		} else {
			Log.i("MONETIZATION", line);
		}
		new DatabaseSession(context).addLogLine(line);
	}

	public static void logMessage(Context context, String message, boolean error) {
		new TransactionLog(context).logMessage(null, null, message, error);
	}

	public static void logMessage(Context context, String paymentMethod, String transactionId, String message, boolean error) {
		new TransactionLog(context).logMessage(paymentMethod, transactionId, message, error);
	}

	public static void logMessage(Context context, PaymentMethod paymentMethod, String transactionId, String message, boolean error) {
		new TransactionLog(context).logMessage(String.valueOf(paymentMethod), transactionId, message, error);
	}

	/**
	 * Sends the stored lines to the server, one call each, and drops each line once it is sent.
	 * Stops at the first call that fails, so the rest wait for the next start.
	 */
	public final void sendLogsToServer2() throws PurchaseException {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		DatabaseSession db = new DatabaseSession(context);
		for (String[] entry : db.findLogLines()) {
			String url = deviceInfo.getServerHost() + "/api1/log/add_transaction_log?imei=" + deviceInfo.getImei()
					+ "&line=" + Base64Encoder.encode(entry[1].getBytes());
			if (DeviceInfo.fetchUrl(url) == null) {
				return;
			}
			db.removeLogLine(entry[0]);
		}
	}
}
