/*
 * Runs an SMS payment flow as a started service, with actions delivered through onStart.
 * SEND_COMMAND packs the phone, body, uuid, meta info and product name and starts a SendSmsThread;
 * sendSms takes the same values, starts tracking the uuid, sends the text or, in test or debug
 * mode, simulates the reply, stores records and registers the sent and delivery receivers. Answer
 * SMS and confirmation actions come back through onStart, where the uuid is parsed from an "ok
 * <uuid>" body and the static purchaseListener is told that money was charged. State is shared
 * through static fields: statusTracker keeps per-uuid progress and smsSentCount limits the number
 * of sends.
 */
package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.sms.ExpiringStatusCache;
import com.belvaren.sdk.monetization.sms.SmsReceiveBroadcaster;
import com.belvaren.sdk.monetization.sms.TransactionStatusChecker;
import com.belvaren.sdk.monetization.transaction.TransactionRecord;
import com.belvaren.sdk.monetization.transaction.TransactionStorage;

public class DonateDataService extends Service {

	/**
	 * Static, so onStart, sendSms and both receivers see the same per-uuid progress: entries start
	 * in sendSms, are marked on delivery and on answer, and are removed on failure.
	 */
	public static ExpiringStatusCache statusTracker = new ExpiringStatusCache();

	private final static Object sendLock = new Object();
	private final static Object answerLock = new Object();

	/**
	 * Both are set only in onStart, so sendSms and the receivers that read service.logger need an
	 * instance that has been started at least once.
	 */
	private DeviceInfo dataStore;
	TransactionLog logger;
	public static PurchaseListener purchaseListener;

	public DonateDataService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			Log.w("MONETIZATION", "DonateDataService received null insteand intent. Skipping");
			return;
		}
		dataStore = new DeviceInfo(getApplicationContext());
		logger = new TransactionLog(getApplicationContext());
		try {
			String action = intent.getAction();
			Log.i("MONETIZATION", "DonateDataService action: " + action);
			if ("com.belvaren.sdk.monetization.SMS.ANSWER".equals(action)) {
				Log.d("MONETIZATION","DonateDataService onStart(): sms received ");

				String smsBody = intent.getStringExtra("message");
				// Null when the body is not in the expected form; the tracker calls below then
				// receive a null key.
				final String smsGuid = extractUuid(smsBody);
				String productName = statusTracker.getProductName(smsGuid);

				Log.d("MONETIZATION","Statuses:  set answer_sms-yes");
				statusTracker.markAnswerReceived(smsGuid);

				Log.i("MONETIZATION", "MONEY_CHARGED: onReceive sms: " + smsBody + ", guid=" + smsGuid);
				TransactionRecord smsStatus = loadSmsStatus(getApplicationContext(), smsBody);
				// True only when a stored record exists and the application has not yet been told
				// that money was charged; only in that case does onMoneyCharged run.
				boolean alreadyInformedAboutMoneyCharged = smsStatus != null && !smsStatus.getTransactionInfo().isAndroidApplicationInformedAboutMoneyCharged();
				logger.logMessage(PaymentMethod.SMS.toString(), smsGuid, "MONEY_CHARGED: onReceive sms: " + smsBody + "; alreadyInformedAboutMoneyCharged=" + alreadyInformedAboutMoneyCharged + ", has purchaseListener=" + (purchaseListener!=null?"yes":"no"), false);
				if (alreadyInformedAboutMoneyCharged) {
					onMoneyCharged(smsGuid, productName);
				} else {
					Log.d("MONETIZATION", "onMoneyCharged ignored because application already informed");
				}
			}

			if ("com.belvaren.sdk.monetization.SMS.SEND_MONEY_CHARGED".equals(action)) {
				PurchaseInfo purchaseInfo = (PurchaseInfo) intent.getSerializableExtra("info");
				// Marks the charge and notifies directly from the supplied info, without checking
				// stored records.
				onMoneyCharged(purchaseInfo.uuid, purchaseInfo.metaInfo);
			}

			if ("com.belvaren.sdk.monetization.SMS.SEND_COMMAND".equals(action)) {
				ContentValues params = new ContentValues();
				params.put("phone", intent.getStringExtra("phone"));
				params.put("body", intent.getStringExtra("body"));
				params.put("uuid", intent.getStringExtra("uuid"));
				params.put("meta_info", intent.getStringExtra("meta_info"));
				params.put("product_name", intent.getStringExtra("product_name"));
					// Sending runs on a separate thread and takes the listener that is set at this
					// moment.
					new SendSmsThread(this, params, purchaseListener).start();
			}

			if ("com.belvaren.sdk.monetization.SMS.SMS_SUCCESSFULL_CONFIRMATION".equals(action)) {
				PurchaseInfo purchaseInfo = (PurchaseInfo) intent.getSerializableExtra("info");
				if (purchaseListener != null) {
					purchaseListener.onPurchaseEventReceive(purchaseInfo.paymentMethod, purchaseInfo.paymentState, purchaseInfo.uuid, purchaseInfo.metaInfo);
					// The listener first gets the confirmation event, the record is marked as
					// informed about the confirmation, and then onMoneyCharged sends a second
					// MONEY_CHARGED event; with no listener this whole branch is skipped.
					new TransactionRecorder(getApplicationContext(), PaymentMethod.SMS).setApplicationInformed(purchaseInfo.uuid, /*informedAboutMoneyCharged*/ false, /*informedAboutAndroidConfirmation*/ true);
					onMoneyCharged(purchaseInfo.uuid, purchaseInfo.metaInfo);
				}
			}

			if ("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT".equals(action)) {
				PurchaseInfo purchaseInfo = (PurchaseInfo) intent.getSerializableExtra("info");
				if (purchaseListener == null) {
					return;
				} else {
					purchaseListener.onPurchaseEventReceive(purchaseInfo.paymentMethod, purchaseInfo.paymentState, purchaseInfo.uuid, purchaseInfo.metaInfo);
				}
			}
		} catch (Exception e) {
			Log.e("MONETIZATION", " DonateDataService exception: ", e);
		}

	}
	
	/**
	 * The record is marked charged even without a listener; the informed flag is set only after
	 * the listener returns without throwing, so a failed notification leaves it unset.
	 */
	private void onMoneyCharged(String smsGuid, String productName) {
		TransactionRecorder recorder = new TransactionRecorder(getApplicationContext(), PaymentMethod.SMS);
		recorder.setMoneyCharged(smsGuid);
		if (purchaseListener != null) {
			try {
				purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.MONEY_CHARGED, smsGuid, productName);
				recorder.setApplicationInformed(smsGuid, /*informedAboutMoneyCharged*/ true, /*informedAboutAndroidConfirmation*/ false);
			} catch (Exception e) {
				Monetization.errorLog(getApplicationContext(), "onMoneyCharged (sms): " + e.toString());
			}
		}
	}

	// Expects "ok <36-character uuid>" with an optional third part
	private static String extractUuid(String messageText) {
		if (messageText == null) {
			return null;
		}
		// Example: "ok <36 chars> tail" splits into 3 parts and is accepted, while a lone "ok"
		// gives 1 part and returns null; a double space adds an empty part and changes the count.
		String[] split = messageText.split(" ");
		if (split.length < 2 || split.length > 3) {
			return null;
		}
		if (split[1].length() != 36) {
			return null;
		}
		if (!split[0].equals("ok")) {
			return null;
		}
		return split[1];
	}
	
	public static boolean hasSmsStatus(Context context, String messageText) {
		return loadSmsStatus(context, messageText) != null;
	}
	
	/**
	 * Looks the record up by the parsed uuid; a body that does not parse returns null without
	 * touching storage.
	 */
	private static TransactionRecord loadSmsStatus(Context context, String messageText) {
		String id = extractUuid(messageText);
		if (id == null)
			return null;
		return new TransactionStorage(context).findByTransactionId(id);
	}

	static int smsSentCount = 0;

	static void sendSms(DonateDataService service, Object params, PurchaseListener listener) {
		if (!MonetizationConfiguration.debugMode) {
			// Counted only outside debug mode: calls that find the counter at 0 through 10 send
			// and increment it, so the twelfth call throws.
			if (smsSentCount > 10) {
				throw new RuntimeException("Too many sms sent!!! More than 10. Stopped fraud");
			}
			smsSentCount++;
		}
		ContentValues values = (ContentValues) params;
		String phone = values.getAsString("phone");
		String body = values.getAsString("body");
		Log.i("MONETIZATION", "sending sms: " + body);
		TransactionLog.logMessage(service.getApplicationContext(), "sending sms: " + body, false);
		String uuid = values.getAsString("uuid");
		String metaInfo = values.getAsString("meta_info");
		String productName = values.getAsString("product_name");

		Intent sentIntent = new Intent("com.belvaren.sdk.monetization.SMS_SENT_ACTION");
		sentIntent.putExtra("sms_uuid", uuid);
		// Both pending intents use uuid.hashCode() as the request code but have different actions,
		// so they stay distinct; with flags 0 an existing matching PendingIntent is reused.
		PendingIntent sentPendingIntent = PendingIntent.getBroadcast(service, uuid.hashCode(), sentIntent, 0);
		Intent deliverIntent = new Intent("com.belvaren.sdk.monetization.SMS_DELIVER");
		deliverIntent.putExtra("sms_uuid", uuid);
		PendingIntent deliverPendingIntent = PendingIntent.getBroadcast(service, uuid.hashCode(), deliverIntent, 0);

		Log.d("MONETIZATION", "Statuses:  add new " + uuid);
		// Tracking starts before sending, so the receivers can find the uuid when their broadcasts
		// arrive.
		statusTracker.startTracking(uuid, metaInfo);

		// In test or debug mode every step runs except the real sendTextMessage.
		boolean testMode = MonetizationConfiguration.isTestMode() || MonetizationConfiguration.debugMode;
		if (!testMode) {
			SmsManager.getDefault().sendTextMessage(phone, null, body, sentPendingIntent, deliverPendingIntent);
		}
		service.logger.logMessage(PaymentMethod.SMS.toString(), uuid, " send sms ", false);
		// Registered on the service for each send; every registered receiver gets every broadcast
		// of its action, and the delivery receiver unregisters itself after success.
		service.registerReceiver(new SmsSendReceiver(service, listener),
				new IntentFilter("com.belvaren.sdk.monetization.SMS_SENT_ACTION"));
		service.registerReceiver(new SmsDeliverReceiver(service, uuid, listener),
				new IntentFilter("com.belvaren.sdk.monetization.SMS_DELIVER"));

		// Two records are written: a DatabaseSession row and a TransactionRecorder row, whose id
		// goes into the tracker.
		DatabaseSession recordStore = new DatabaseSession(service.getApplicationContext());
		try {
			recordStore.insert(uuid, metaInfo, null);
		} finally {
			recordStore.close();
		}
		long recordId = new TransactionRecorder(service.getApplicationContext(), PaymentMethod.SMS)
				.saveTransaction(uuid, metaInfo, productName, phone);
		statusTracker.setRecordId(uuid, recordId);

		// Unless metaInfo is "no_sms_answer", an answer "ok <uuid>" is made by calling the receive
		// broadcaster directly, so the whole flow runs without a network.
		if (testMode) {
			Log.w("MONETIZATION", "sms pay do not send sms because work in test mode");
			if (!"no_sms_answer".equals(metaInfo)) {
				// simulate the server's answer sms
				Log.w("MONETIZATION", "sendFakeDeliveredAndReceivedIntents");
				SmsReceiveBroadcaster broadcaster = new SmsReceiveBroadcaster();
				Intent fakeIntent = new Intent("android.intent.action.DATA_SMS_RECEIVED");
				fakeIntent.setClass(service.getApplicationContext(), SmsReceiveBroadcaster.class);
				SmsReceiveBroadcaster.injectedBody = "ok " + uuid;
				fakeIntent.putExtra("pdus", new String());
				broadcaster.onReceive(service.getApplicationContext(), fakeIntent);
			}
		}
	}

	static void checkSmsStatus(DonateDataService service, Object params) {
		ContentValues values = (ContentValues) params;
		String uuid = values.getAsString("uuid");
		String productName = values.getAsString("product_name");
		// Hands the uuid, product name and shared tracker to TransactionStatusChecker, which reads
		// the stored status.
		new TransactionStatusChecker(service.getApplicationContext(), uuid, productName, statusTracker).poll();
	}

	/**
	 * Reports SMS that the radio failed to send as cancelled purchases.
	 */
	public static class SmsSendReceiver extends BroadcastReceiver {
		final DonateDataService service;
	
		PurchaseListener purchaseListener;

		public SmsSendReceiver(DonateDataService service, PurchaseListener purchaseListener) {
			this.service = service;
			this.purchaseListener = purchaseListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MONETIZATION", "SMS onReceive: " + getResultCode());
			String uuid = (String) intent.getSerializableExtra("sms_uuid");
			boolean smsNotSent = false;
			// The four listed error codes count as not sent; RESULT_OK and any other code leave
			// tracking unchanged.
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					smsNotSent = true;
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					smsNotSent = true;
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					smsNotSent = true;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					smsNotSent = true;
					break;
				default:
					break;
			}
			// Acts only while the uuid is still tracked, so a second failure broadcast for the
			// same uuid does not cancel it twice.
			if (smsNotSent && DonateDataService.statusTracker.contains(uuid)) {
				Log.d("MONETIZATION","Statuses:  remove status from hash, sms isn't sent");
				service.logger.logMessage(PaymentMethod.SMS.toString(), uuid, "Statuses:  sms isn't sent", false);
				DonateDataService.statusTracker.remove(uuid);
				purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, uuid, null);
			}
		}
	}

	/**
	 * Marks a tracked uuid as delivered, or cancels it when delivery is reported as cancelled.
	 */
	public static class SmsDeliverReceiver extends BroadcastReceiver {
		final DonateDataService service;
	
		PurchaseListener purchaseListener;
		String smsUuid;

		public SmsDeliverReceiver(DonateDataService service, String smsUuid, PurchaseListener purchaseListener) {
			this.service = service;
			this.purchaseListener = purchaseListener;
			this.smsUuid = smsUuid;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MONETIZATION", "SMS Deliver onReceive: " + getResultCode());
			// The uuid comes from the broadcast; smsUuid from the constructor is used only in the
			// log line.
			String uuid = (String) intent.getSerializableExtra("sms_uuid");
			service.logger.logMessage(PaymentMethod.SMS.toString(), uuid, " deliver receiver: sms delivered ", false);
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.i("MONETIZATION", "Delivered sms: " + smsUuid);
					Log.d("MONETIZATION","Statuses:  set delivery-yes");
					DonateDataService.statusTracker.markDelivered(uuid);
				
					service.unregisterReceiver(this);
					break;
				// A cancelled delivery drops tracking and reports the purchase as CANCELLED; the
				// receiver stays registered.
				case Activity.RESULT_CANCELED:
					Log.d("MONETIZATION","Statuses:  remove status from hash, delivery-no");
					DonateDataService.statusTracker.remove(uuid);
				
					purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, uuid, null);
				
					break;
				default:
					break;
			}
		}
	}

	public static class SmsReceiveSendBroadcaster extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
	}
}
