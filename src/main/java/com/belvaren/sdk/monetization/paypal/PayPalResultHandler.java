/*
 * Receives the PayPal library's checkout outcome and turns each callback into a
 * PAYPAL_EVENT_RECEIVED intent for BillingService, carrying a "successful" flag and a
 * PurchaseDetails. Success reports MONEY_CHARGED with a key prefixed by "invoice.", while failure
 * and cancel both report CANCELLED. Each intent is passed to a newly created BillingService
 * instance after its context is attached. PayPalCheckoutThread also calls onPaymentSucceeded
 * directly to fake a payment.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseDetails;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public final class PayPalResultHandler
		implements PayPalResultDelegate, Serializable
{
	public final void onPaymentSucceeded(
			final String payKey, final String paymentStatus)
	{
		Intent processEvent = new Intent(
				"com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED");

		processEvent.setClass(PayPalManager.getAppContext(),
		                      BillingService.class);
		processEvent
				.putExtra("successful", true);
		// A payKey "ABC" becomes "invoice.ABC" both in the payKey extra and in metaInfo, and
		// tryToProcessPayPalMessage records the transaction under that string.
		String transactionId = "invoice." +
		                       payKey;

		processEvent.putExtra("payKey", transactionId);

		// The intent goes through a new BillingService object given the application context, not
		// through the context itself.
		BillingService billingService = new BillingService();

		PurchaseDetails info = new PurchaseDetails();
		info.paymentMethod = PaymentMethod.PAYPAL;
		info.paymentState = PaymentState.MONEY_CHARGED;
		info.metaInfo = transactionId;
		processEvent.putExtra("info", info);
		billingService.attachContext(PayPalManager.getAppContext());
		billingService.startService(processEvent);

		Log.i("MONETIZATION",
		      "successful payment, paykey: " + payKey);
	}

	/**
	 * Unlike the success path, no payKey extra is added, so the receiving handler gets a CANCELLED
	 * event with no key and saves no transaction.
	 */
	public final void onPaymentFailed(
			final String paymentStatus, final String correlationID,
			final String payKey, final String errorID,
			final String errorMessage)
	{
		Intent processEvent = new Intent(
				"com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED");

		processEvent.setClass(PayPalManager.getAppContext(),
		                      BillingService.class);
		processEvent.putExtra("successful", false);

		PurchaseDetails info = new PurchaseDetails();
		info.paymentMethod = PaymentMethod.PAYPAL;
		info.paymentState = PaymentState.CANCELLED;
		processEvent.putExtra("info", info);

		BillingService billingService = new BillingService();
		billingService.attachContext(PayPalManager.getAppContext());
		billingService.startService(processEvent);

		Log.e("MONETIZATION",
		      "failed, error=" + errorMessage +
		      ", errorID=" + errorID);

		if ("ANDROID_580027".equals(errorMessage))
		{
			Log.e("MONETIZATION",
			      "PERHAPS, your currency is not supported. Try another currency");
		}

	}

	/**
	 * Sends the same CANCELLED event as a failure, differing only in the log line.
	 */
	public final void onPaymentCanceled(String paymentStatus)
	{
		Intent processEvent = new Intent(
				"com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED");

		processEvent.setClass(PayPalManager.getAppContext(),
		                      BillingService.class);
		processEvent.putExtra("successful", false);
		BillingService billingService = new BillingService();

		PurchaseDetails info = new PurchaseDetails();
		info.paymentMethod = PaymentMethod.PAYPAL;
		info.paymentState = PaymentState.CANCELLED;
		processEvent.putExtra("info", info);

		billingService.attachContext(PayPalManager.getAppContext());
		billingService.startService(processEvent);
		Log.i("MONETIZATION", "cancelled");
	}

}
