/*
 * Polls the server until it confirms a PayPal payment, then reports the result to BillingService.
 * onStart builds the payment-status URL from device details, the transaction id and an optional
 * Base64 product name, and checkDone depends on it, so onStart must run first. Each checkDone call
 * fetches an answer. "confirmed" sends a PURCHASE_CONFIRMED confirm event, marks the record as
 * server-informed and returns true. Any other answer schedules a deferred HTTP task and returns
 * false. onFinish sends an UNABLE_TO_RECEIVE_CONFIRM event carrying the same transaction id and
 * memo.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.asynctask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.util.Base64Encoder;
import com.belvaren.sdk.monetization.polling.TransactionPoller;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;

public final class PayPalTransactionInfoGetter extends TransactionPoller
{
	String productName;
	String memo;

	/**
	 * Stays null until onStart runs.
	 */
	String transactionUrl = null;

	public PayPalTransactionInfoGetter(final Context context,
	                                   final String transactionId,
	                                   final String productName,
	                                   final String memo)
	{
		// The transaction id given here is the payKey reported in every confirm event this poller
		// sends.
		super(context, transactionId);
		this.memo = memo;
		this.productName = productName;
		Log.d("MONETIZATION", "TransactionInfoGetterForPaypal constructor");
	}

	@Override
	protected final void onStart()
	{
		// A new DeviceInfo is read on each start, so the URL reflects the current network codes.
		final DeviceInfo deviceInfo = new DeviceInfo(getContext());

		final String accountId = deviceInfo.getAndroidAccount("");
		final String imei = deviceInfo.getImei();

		transactionUrl = deviceInfo.getServerHost();

		// Values are appended without URL-encoding, except the product name, which is
		// Base64-encoded below.
		transactionUrl += "/api1/billing/get_payment_status?event_id=" +
				getTransactionId();
		transactionUrl += "&android_account=" + accountId;
		transactionUrl += "&MNC=" + deviceInfo.getMnc();
		transactionUrl += "&MCC=" + deviceInfo.getMcc();
		transactionUrl += "&imei=" + deviceInfo.getImei();

		// A null, empty or whitespace-only product name leaves the parameter out.
		if (productName != null && productName.trim().length() > 0)
		{
			String encodedProductName =
					Base64Encoder.encode(productName.getBytes());
			transactionUrl += "&product_name=" + encodedProductName;
		}
	}

	@Override
	protected final boolean checkDone()
	{
		Log.d("MONETIZATION",
		      "calling http checking for paypal: " + getTransactionId());
		// The answer is matched as an exact string against "confirmed", "waiting" and "nothing".
		String answer = fetchSmsResult(getTransactionId(),
		                                    transactionUrl,
		                                    getNotificationId().intValue(),
		                                    PayPalManager.class);

		// On confirmation the listener is told first, through a PAYPAL.CONFIRM_EVENT intent, and
		// the record is updated afterwards.
		if ("confirmed".equals(answer))
		{
			Log.i("MONETIZATION",
			      "checkTransactionByHttp: received ok for http (paypal)");
			Context context = getContext();
			String payKey = getTransactionId();

			PayPalPaymentInfo info = new PayPalPaymentInfo();
			info.method = PaymentMethod.PAYPAL;
			info.state = PaymentState.PURCHASE_CONFIRMED;
			info.payKey = payKey;
			info.memo = memo;

			Intent confirmEvent = new Intent(
					"com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT");
			confirmEvent.setClass(context, BillingService.class);
			confirmEvent.putExtra("info", info);
			context.startService(confirmEvent);

			TransactionRecorder transactionRecorder =
					new TransactionRecorder(context,
					                        PaymentMethod.PAYPAL);

			transactionRecorder.setServerInformed(payKey, true);

			TransactionLog.logMessage(
					getContext(), PaymentMethod.PAYPAL,
					getTransactionId(), " paypal confirmed by http: " +
					answer, false);

			return true;
		}
		// A waiting answer marks the record as not yet confirmed; "nothing" and any other answer
		// leave it unchanged.
		if ("waiting".equals(answer))
		{
			new TransactionRecorder(
					getContext(), PaymentMethod.PAYPAL)
					.setServerInformed(getTransactionId(), false);
		}
		else if ("nothing".equals(answer))
		{
			// nothing
		}
		// Every unconfirmed check also queues the same URL as a deferred HTTP task with the
		// inherited httpTimeout.
		AsyncHttpTaskManager.getInstance(getContext())
				.scheduleHttpTask(getContext(), transactionUrl,
				                  getNotificationId().intValue(),
				                  SmsPurchaseManager.class, httpTimeout);
		// False keeps this payment unconfirmed.
		return false;
	}

	/**
	 * Reports to the listener that no server confirmation arrived, using the same transaction id
	 * and memo as the success event.
	 */
	@Override
	protected final void onFinish()
	{
		PayPalPaymentInfo info = new PayPalPaymentInfo();
		info.method = PaymentMethod.PAYPAL;
		info.state = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;
		info.payKey = getTransactionId();
		info.memo = memo;

		Intent unableIntent = new Intent(
				"com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT");
		unableIntent.setClass(getContext(), BillingService.class);
		unableIntent.putExtra("info", info);
		getContext().startService(unableIntent);
	}
}
