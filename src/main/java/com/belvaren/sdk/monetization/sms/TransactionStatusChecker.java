package com.belvaren.sdk.monetization.sms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseInfo;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.asynctask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.polling.TransactionPoller;
import com.belvaren.sdk.monetization.util.Base64Encoder;

import java.util.Date;

public final class TransactionStatusChecker extends TransactionPoller {

	ExpiringStatusCache statusStore;
	// for HTTP polling
	String productName;
	String requestUrl;

	public TransactionStatusChecker(Context ctx, String uuid, String productName, ExpiringStatusCache statusStore) {
		super(ctx, uuid);
		this.statusStore = statusStore;
		this.productName = productName;
	}

	@Override
	protected final void onStart() {
		// build request url for checking this payment transaction status on
		// server
		final String uuid = this.getTransactionId();
		final String productName = this.productName;
		DeviceInfo deviceInfo = new DeviceInfo(getContext());
		String url = deviceInfo.getServerHost() + "/api1/billing/get_payment_status?event_id=" + uuid;
		url = url + "&MNC=" + deviceInfo.getMnc();
		url = url + "&MCC=" + deviceInfo.getMcc();
		url = url + "&account=" + deviceInfo.getAndroidAccount("");
		url = url + "&imei=" + deviceInfo.getImei();
		if (productName != null) {
			String encodedProductName = Base64Encoder.encode(productName.getBytes());
			url = url + "&product_name=" + encodedProductName;
		}
		// save result to instance variable
		requestUrl = url;
	}

	@Override
	protected final boolean checkDone() {
		final String uuid = this.getTransactionId();

		// transaction is irrelevant, stop polling. this is needed for canceled
		// transactions.
		if (!statusStore.contains(uuid))
			return true;

		boolean everythingIsOkDone = false;
		// check sms statuses
		if (statusStore.isAnswerReceived(uuid) && statusStore.isHttpConfirmed(uuid)) {
			// all statuses are success - we don't have to do nothing
			everythingIsOkDone = true;
			Log.d("MONETIZATION", "Statuses:  http-yes,answer_sms-yes  delete from tray");
			TransactionLog.logMessage(
					getContext(),
					PaymentMethod.SMS,
					uuid,
					"Statuses:  http-yes,answer_sms-yes  delete from tray. Success",
					false);
			// delete from tray
			statusStore.remove(uuid);
		} else {
			long expiresAt = statusStore.getExpiresAt(uuid).getTime();
			long now = new Date().getTime();
			if (now > expiresAt) {
				Log.d("MONETIZATION", "Statuses:  waited time is over");
				TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
						"Statuses:  waited time is over", false);
				PurchaseInfo purchaseInfo = new PurchaseInfo();
				purchaseInfo.paymentMethod = PaymentMethod.SMS;
				purchaseInfo.uuid = uuid;
				purchaseInfo.metaInfo = statusStore.getProductName(uuid);
				Intent confirmService = new Intent(
						"com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT");
				confirmService.setClass(getContext(), DonateDataService.class);
				if (!statusStore.isHttpConfirmed(uuid) && statusStore.isAnswerReceived(uuid)) {
					// this information will be sent to application
					everythingIsOkDone = true;
					Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-yes");
					TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
							"Statuses:  http-no, answer_sms-yes", false);
					purchaseInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
					purchaseInfo.metaInfo = statusStore.getProductName(uuid);
					confirmService.putExtra("info", purchaseInfo);
					getContext().startService(confirmService);
					// delete from tray
					statusStore.remove(uuid);

				} else if (statusStore.isHttpConfirmed(uuid) && !statusStore.isAnswerReceived(uuid)) {
					everythingIsOkDone = true;
					Log.d("MONETIZATION", "Statuses:  http-yes, answer_sms-no");
					TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
							"Statuses:  http-yes, answer_sms-no", false);

					// waiting time is over and sms wasn't delivered already
					// (but payment confirmed by the server)
					purchaseInfo.paymentState = PaymentState.MONEY_CHARGED;
					confirmService.putExtra("info", purchaseInfo);
					getContext().startService(confirmService);
					// delete from tray
					statusStore.remove(uuid);

				} else if (!statusStore.isHttpConfirmed(uuid)
						&& !statusStore.isAnswerReceived(uuid) && statusStore.isDelivered(uuid)) {
					everythingIsOkDone = true;
					Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-no, deliver-yes");
					TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
							"Statuses:  http-no, answer_sms-no, deliver-yes", false);
					purchaseInfo.paymentState = PaymentState.MONEY_CHARGED;
					confirmService.putExtra("info", purchaseInfo);
					getContext().startService(confirmService);
					purchaseInfo.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
					confirmService.putExtra("info", purchaseInfo);
					getContext().startService(confirmService);
					// delete from tray
					statusStore.remove(uuid);

				} else if (!statusStore.isHttpConfirmed(uuid)
						&& !statusStore.isAnswerReceived(uuid) && !statusStore.isDelivered(uuid)) {
					everythingIsOkDone = true;
					Log.d("MONETIZATION", "Statuses:  http-no, answer_sms-no, deliver-no");
					TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
							"Statuses:  http-no, answer_sms-no, deliver-no", false);
					purchaseInfo.paymentState = PaymentState.CANCELLED;
					confirmService.putExtra("info", purchaseInfo);
					getContext().startService(confirmService);
					// delete from tray
					statusStore.remove(uuid);
				}
			}
		}

		/* check http call */
		if (everythingIsOkDone)
			return true;// do nothing
		if (statusStore.isHttpConfirmed(uuid))
			return true;

		// make request additional data
		String url = requestUrl;
		String answer = null;

		answer = fetchSmsResult(getTransactionId(), url, getNotificationId().intValue(),
				SmsPurchaseManager.class);

		if (answer == null)
			return false;

		Log.d("MONETIZATION", "checkTransactionByHttp: received something for http (sms): " + answer);
		String productName = statusStore.getProductName(uuid);
		TransactionRecorder transactionRecorder = new TransactionRecorder(getContext(), PaymentMethod.SMS);
		Intent confirmService;
		if ("confirmed".equals(answer)) {
			TransactionLog.logMessage(getContext(), PaymentMethod.SMS, uuid,
					" sms received confirmed by http: " + answer, false);

			// change status
			Log.d("MONETIZATION", "Statuses:  set http-yes");
			statusStore.markHttpConfirmed(uuid);
			// change record status in local database
			transactionRecorder.setServerInformed(uuid, true);

			// notify handler about success
			PurchaseInfo purchaseInfo = new PurchaseInfo();
			purchaseInfo.paymentMethod = PaymentMethod.SMS;
			purchaseInfo.paymentState = PaymentState.PURCHASE_CONFIRMED;
			purchaseInfo.uuid = uuid;
			purchaseInfo.metaInfo = productName;
			confirmService = new Intent("com.belvaren.sdk.monetization.SMS.SMS_SUCCESSFULL_CONFIRMATION");
			confirmService.setClass(getContext(), DonateDataService.class);
			confirmService.putExtra("info", purchaseInfo);
			getContext().startService(confirmService);

			// delete task from tray
			DatabaseSession db = new DatabaseSession(getContext());
			try {
				db.removeTransaction(uuid);
			} finally {
				db.close();
			}
			// close current task: everything is all right!
			return true;
		} else if ("waiting".equals(answer)) {
			transactionRecorder.setServerInformed(uuid, false);
		} else if ("nothing".equals(answer)) {
			// nothing to do
		}
		// push the task back to the http task manager
		AsyncHttpTaskManager.getInstance(this.getContext()).scheduleHttpTask(this.getContext(), requestUrl,
				getNotificationId().intValue(), SmsPurchaseManager.class, httpTimeout);
		return false;
	}
}
