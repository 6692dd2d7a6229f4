/*
 * Template for polling a transaction until it settles or a time limit passes. poll calls onStart
 * once and looks up the stored record's id. It then calls checkDone about sleepInterval apart
 * until it returns true or pollingTimeout elapses, and calls onFinish only if it never returned
 * true. poll blocks its thread for up to pollingTimeout plus the time the checks take.
 * fetchSmsResult is a subclass helper that reads a JSON "result" field from a server answer.
 */
package com.belvaren.sdk.monetization.polling;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.asynctask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.transaction.TransactionStorage;

import org.json.JSONObject;

public abstract class TransactionPoller {
	/**
	 * Milliseconds: 600000, or 10 minutes, per HTTP fetch.
	 */
	public static long httpTimeout = 10 * 60 * 1000;
	/**
	 * 180000 ms; no new checkDone starts after this window.
	 */
	public static long pollingTimeout = 3 * 60 * 1000;
	/**
	 * 10000 ms target spacing between the starts of checkDone calls.
	 */
	public static long sleepInterval = 10 * 1000;
	/**
	 * 0 means no limit; a positive N allows at most N checkDone calls, so 1 gives a single check.
	 */
	public static int maxRetries = 0;

	private Context context;
	private String transactionId;
	/**
	 * Set by poll from TransactionStorage and null until then.
	 */
	private Integer notificationId;

	public TransactionPoller(Context context, String transactionId) {
		this.context = context;
		this.transactionId = transactionId;
	}

	public final void poll() {
		// A 100 ms pause when startup tasks are flagged as run; an interrupt only ends the pause
		// early.
		if (MonetizationConfiguration.startupTasksRun) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		onStart();

		long transactionCreateTime = System.currentTimeMillis();
		long abortTime = transactionCreateTime + pollingTimeout;
		long prevRunTime = transactionCreateTime;

		int retries = maxRetries;

		TransactionStorage store = new TransactionStorage(context);
		// Looked up after onStart, so onStart cannot rely on getNotificationId.
		notificationId = store.findByTransactionId(transactionId).getId();

		// abortTime is measured from after onStart, so onStart's time does not count against
		// pollingTimeout.
		while (System.currentTimeMillis() < abortTime) {
			if (checkDone()) {
				return;
			}

			// Subtracts the time spent in checkDone: a 4 s check leaves about 6 s of sleep, and a
			// check over 10 s skips the sleep.
			long timeToSleep = sleepInterval - (System.currentTimeMillis() - prevRunTime);
			Log.d("MONETIZATION", "checkTransactionByHttp: timeToSleep = " + timeToSleep);

			if (timeToSleep > 0) {
				try {
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}
			}

			prevRunTime = System.currentTimeMillis();

			if (retries > 0) {
				retries--;
				if (retries <= 0) {
					break;
				}
			}

		}

		// Reached on timeout or the retry limit, never after checkDone returns true.
		onFinish();
	}

	protected void onFinish() {

	}

	protected void onStart() {

	}

	protected boolean checkDone() {
		return false;
	}

	public final Context getContext() {
		return context;
	}

	public final String getTransactionId() {
		return transactionId;
	}

	public final Integer getNotificationId() {
		return notificationId;
	}

	/**
	 * Fetches url directly and returns the lowercased "result" field. It returns null when the
	 * fetch throws, and an empty string when the answer is null, not JSON, or lacks that field.
	 * Errors are logged under PaymentMethod.SMS whatever the caller.
	 */
	@SuppressWarnings("rawtypes")
	protected final String fetchSmsResult(String transactionId, String url, int notificationId, Class clazz) {
		Log.d("MONETIZATION", "getSmsResultFromHttp for " + transactionId);

		String rawAnswer = null;
		try {
			rawAnswer = AsyncHttpTaskManager.getInstance(context).fetchUrlDirectly(context,
					url,
					clazz,
					notificationId,
					httpTimeout);

			Log.d("MONETIZATION", "TransactionInfoGetterForSms.getSmsResultFromHttp received " + rawAnswer);
		} catch (Exception ex) {
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp error: " + ex.toString());
			TransactionLog.logMessage(context,
					PaymentMethod.SMS,
					transactionId,
					"TransactionInfoGetterForSms: getSmsResultFromHttp error: " + ex.toString(),
					true);
			return null;
		}

		String answer = "";
		try {
			JSONObject object = new JSONObject(rawAnswer);
			answer = object.getString("result");
		} catch (Exception ex) {
			Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp get JSON object error: " + ex.toString());
			TransactionLog.logMessage(context,
					PaymentMethod.SMS,
					transactionId,
					"Donate Data Service: getSmsResultFromHttp get JSON object error: " + ex.toString(),
					true);
		}

		// For example, {"result":"Confirmed"} returns "confirmed" and is logged as confirmed.
		answer = answer.toLowerCase();
		if (answer.toLowerCase().equals("confirmed")) {
			TransactionLog.logMessage(context,
					PaymentMethod.SMS,
					transactionId,
					" http: confirmed ",
					false);
		} else {
			Log.d("MONETIZATION", "received answer: " + answer.toLowerCase());
		}

		return answer;
	}

}
