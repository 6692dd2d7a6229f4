/*
 * Confirms a charged Google in-app purchase with the SDK server by polling. onStart builds the
 * notification URL once, checkDone calls the server on each poll and returns true only on a
 * "confirmed" answer, and onFinish runs when polling ends without confirmation. BillingService
 * learns the outcome from a NOTIFIED_SDK_SERVER intent carrying the PurchaseDetails. Unconfirmed
 * attempts are also queued with AsyncHttpTaskManager under InAppBillingManager.class.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseDetails;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.asynctask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.polling.TransactionPoller;
import com.belvaren.sdk.monetization.util.Base64Encoder;

public final class ServerConfirmationTask extends TransactionPoller {
	PurchaseDetails purchaseDetails;
	/**
	 * Built once in onStart and reused by every checkDone call.
	 */
	String serverUrl;
	String promotionId;
	/**
	 * Test transaction id captured at construction; it is encoded as an empty value when null.
	 */
	String testMetaInfo;

	public ServerConfirmationTask(Context context, PurchaseDetails purchaseDetails, String testTransactionId, String promotionId) {
		// metaInfo serves as the poller's transaction id, which TransactionPoller uses to look up
		// the stored record.
		super(context, purchaseDetails.metaInfo);
		this.purchaseDetails = purchaseDetails;
		this.testMetaInfo = testTransactionId;
		this.promotionId = promotionId;
	}

	@Override
	protected final void onStart() {
		DeviceInfo deviceInfo = new DeviceInfo(getContext());

		// orderId is sent as signed_data and signature as signature, each Base64-encoded from
		// bytes in the platform default charset.
		String encodedSignedData = Base64Encoder.encode(purchaseDetails.orderId.getBytes());
		String encodedSignature = Base64Encoder.encode(purchaseDetails.signature.getBytes());
		String androidAccount = deviceInfo.getAndroidAccount("");
		String encodedTestMetaInfo = Base64Encoder.encode(testMetaInfo == null ? "".getBytes() : testMetaInfo.getBytes());

		serverUrl = Monetization.getServerHost();

		// Only the Base64 fields are transformed; the transaction id, promotion id and device
		// values are appended as they are.
		serverUrl = (serverUrl +
				"/api1/notifier/in_app_notification?transaction_id=" + purchaseDetails.metaInfo
				+ "&signature=" + encodedSignature
				+ "&signed_data=" + encodedSignedData
				+ "&promotion_id=" + promotionId
				+ "&imei=" + deviceInfo.getImei()
				+ "&phone_number=" + deviceInfo.getPhoneNumber()
				+ "&mcc=" + deviceInfo.getMcc()
				+ "&android_account=" + androidAccount
				+ "&mnc=" + deviceInfo.getMnc()
		+ "&encoded_test_meta_info=" + encodedTestMetaInfo);

		// Currency is sent as product_name only when it has non-blank text; a value of a single
		// space, for example, is left out.
		if ((purchaseDetails.currency != null) && (purchaseDetails.currency.trim().length() > 0)) {
			String encodedCurrency = Base64Encoder.encode(purchaseDetails.currency.getBytes());
			serverUrl = (serverUrl + "&product_name=" + encodedCurrency);
		}
	}

	/**
	 * One server attempt per poll; returning true stops polling.
	 */
	@Override
	protected final boolean checkDone() {
		return tryToInformServer(serverUrl);
	}

	/**
	 * Runs only when the poll loop ends without confirmation. It marks the details
	 * UNABLE_TO_RECEIVE_CONFIRM and sends them to BillingService without a "successful" extra.
	 */
	@Override
	protected final void onFinish() {
		Intent intent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");

		intent.setClass(getContext(), BillingService.class);

		purchaseDetails.paymentState = PaymentState.UNABLE_TO_RECEIVE_CONFIRM;

		intent.putExtra("info", purchaseDetails);
		getContext().startService(intent);
	}

	/**
	 * Fetches the URL directly; a fetch error leaves rawAnswer null, which falls to the last
	 * branch and schedules a deferred call. Any other exception is logged and counts as not done.
	 */
	private boolean tryToInformServer(String aServerUrl)
	{
		Intent intent = new Intent("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER");

		intent.setClass(getContext(), BillingService.class);
		try
		{
			String rawAnswer = null;
			// The record id set in onPurchaseResponse keys the HTTP task, with -1 used when it was
			// never set.
			int notificationId = ((purchaseDetails.recordId != null) ? purchaseDetails.recordId.intValue() : -1);

			try
			{
				rawAnswer = AsyncHttpTaskManager.getInstance(getContext()).fetchUrlDirectly(getContext(),
						aServerUrl,
						InAppBillingManager.class,
						notificationId,
						TransactionPoller.httpTimeout);
			}
			catch (Exception e) {
				Log.w("MONETIZATION", "tryToInformServer (google) error: " + e.toString());
			}
			TransactionRecorder recorder = new TransactionRecorder(getContext(), PaymentMethod.GOOGLE_APP_IN);
			// Only this branch starts BillingService from this method, and only it returns true.
			if ("\"confirmed\"".equals(rawAnswer))
			{
				TransactionLog.logMessage(getContext(),
						PaymentMethod.GOOGLE_APP_IN,
						purchaseDetails.metaInfo,
						"ServerConfirmationThread received answer: " + rawAnswer,
						false);

				intent.putExtra("successful", true);
				recorder.setServerInformed(purchaseDetails.metaInfo, true);
				intent.putExtra("info", purchaseDetails);
				getContext().startService(intent);
				return true;
			}
			// A fraud answer is neither scheduled nor recorded; polling goes on at the next
			// checkDone.
			if ("\"fraud\"".equals(rawAnswer))
			{
				intent.putExtra("false", true);
				intent.putExtra("description", "FRAUD");
			}
			else if ("\"unavailable_app_server\"".equals(rawAnswer))
			{
				// The server reports the app server unavailable, so the answer is logged, a
				// deferred call is scheduled, and the record is marked server not informed.
				TransactionLog.logMessage(getContext(),
						PaymentMethod.GOOGLE_APP_IN,
						purchaseDetails.metaInfo,
						"ServerConfirmationThread received answer: " + rawAnswer,
						false);

				intent.putExtra("false", true);
				intent.putExtra("description", "Invalid server answer: " + rawAnswer);

				AsyncHttpTaskManager.getInstance(getContext()).scheduleHttpTask(getContext(),
						aServerUrl,
						notificationId,
						InAppBillingManager.class,
						TransactionPoller.httpTimeout);

				recorder.setServerInformed(purchaseDetails.metaInfo, false);
			}
			else
			{
				// Any other answer, including null from a failed fetch, queues a deferred HTTP
				// task without changing the record, so each failed poll queues another.
				AsyncHttpTaskManager.getInstance(getContext()).scheduleHttpTask(getContext(),
						aServerUrl,
						notificationId,
						InAppBillingManager.class,
						TransactionPoller.httpTimeout);
			}
		}
		catch (Exception ex)
		{
			Monetization.errorLog(getContext(), "ServerConfirmationThread error: " + ex, ex);
		}
		return false;
	}
}
