/*
 * Runs one PayPal checkout on its own thread once the PayPal library reports it is initialized. It
 * holds PayPalManager.confirmLock for its whole run, so checkouts are handled one after another,
 * and it polls the static libraryInitialized flag every 500 ms until it is true, a cancel is
 * requested, or the timeout runs out. When startup tasks have run it fakes a successful payment
 * through PayPalResultHandler and starts a confirmation check. Otherwise it builds a PayPalPayment
 * and opens the library's checkout activity. Any failure to get that far ends in a CANCELLED
 * confirm event sent to BillingService.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.util.Base64Encoder;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Waits for the PayPal library to be initialized and starts the PayPal
 * checkout process; sends a cancelled event to BillingService on failure.
 * Runs in separate Thread.
 */
public final class PayPalCheckoutThread extends Thread
{
	DeviceInfo deviceInfo;
	int amountCents;
	String currencyType;
	String itemId;
	String merchantName;
	String description;

	public PayPalCheckoutThread(final DeviceInfo deviceInfo,
	                            int amountCents,
	                            String currencyType,
	                            String transactionRef,
	                            String merchantName,
	                            String description)
	{
		this.deviceInfo = deviceInfo;
		this.amountCents = amountCents;
		this.currencyType = currencyType;
		this.itemId = transactionRef;
		this.merchantName = merchantName;
		this.description = description;
	}

	@Override
	public final void run()
	{
		// Any other checkout thread blocks here until this one returns, so two payments never poll
		// or launch at the same time.
		synchronized (PayPalManager.confirmLock)
		{
			// Cleared under the lock, so a cancel only stops the wait of the thread that currently
			// holds it.
			PayPalManager.cancelRequested = false;
			// The body runs for timeout values 60 down to 0, 61 passes of 500 ms each, so the wait
			// lasts about 30.5 seconds before cancelling.
			int timeout = 60;
			do
			{
				// A false result from initialization is treated like no result yet, so the thread
				// waits out the timeout and then sends a cancel.
				if (PayPalManager.libraryInitialized != null &&
				    PayPalManager.libraryInitialized)
				{
					// Simulated path: the random id becomes payKey "invoice.<uuid>" in
					// PayPalResultHandler, and the confirmation check below is started with that
					// same string.
					if (MonetizationConfiguration.startupTasksRun)
					{
						// simulated payment without the PayPal UI
						PayPalResultHandler resultHandler =
								new PayPalResultHandler();
						
						UUID uuid = UUID.randomUUID();
						String transactionId = "" + uuid;
						
						resultHandler.onPaymentSucceeded(transactionId, "test status");
						
						try
						{
							// Pauses before starting the confirmation check, after the success
							// intent has been sent.
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{}
						String invoice = "invoice." + transactionId;
						// Passes the previous and current transaction refs as the check's
						// productName and memo.
						PayPalManager.startConfirmationCheck(
								PayPalManager.appContext,
								invoice,
								PayPalManager.previousTransactionRef,
								PayPalManager.currentTransactionRef);
						return;
					}

					try
					{
						final PayPalPayment payment = new PayPalPayment();
						payment.setCurrencyType(currencyType);
						payment.setRecipient(
								deviceInfo.isTestMode()
								? PayPalManager.sandboxRecipient
								: PayPalManager.defaultRecipient);

						// Converts cents to currency units, e.g. 250 becomes 2.5.
						payment.setSubtotal(
								new BigDecimal(amountCents / 100f));
						payment.setPaymentType(3);
						String customId =
								"mcc=" + deviceInfo.getMcc() + ";" +
								"mnc=" + deviceInfo.getMnc() + ";" +
								"imei=" + deviceInfo.getImei() + ";" +
								"phone_number=" + deviceInfo.getPhoneNumber() + ";" +
								"promotion_id=" + deviceInfo.getPromotionId();

						payment.setMerchantName(merchantName);
						payment.setDescription(description);
						payment.setCustomID("none");

						// Builds "<serverHost>/paypal_notification/<base64 of the device
						// fields>/<base64 of itemId>/callback" and registers it below as the IPN
						// URL.
						String subUrl =
								"/paypal_notification/" +
								Base64Encoder.encode(customId.getBytes()) + "/" +
								Base64Encoder.encode(itemId.getBytes()) +
								"/callback";

						String notificationUrl = deviceInfo.getServerHost() + subUrl;

						Log.i("MONETIZATION",
								"notification url=" + notificationUrl);

						payment.setIpnUrl(notificationUrl);
						payment.setMemo(description);

						// The callback handler passed here is what turns the PayPal UI outcome
						// into PAYPAL_EVENT_RECEIVED intents.
						final Intent checkoutIntent =
								PayPal.getInstance().checkout(
										payment, PayPalManager.appContext,
										new PayPalResultHandler());
						// Needed because the activity is started from the application context
						// rather than from an activity.
						checkoutIntent.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);

						PayPalManager.appContext.startActivity(checkoutIntent);
					}

					catch (PurchaseConfigurationException ce)
					{
						// A configuration error becomes a CANCELLED event tagged with the
						// transaction ref, so the purchase listener still receives a final state.
						sendCancelledEvent(itemId);
					}

					return;
				}
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{}
			}
			// The loop ends early if requestCancel sets the flag, and that path also sends a
			// cancel event.
			while ( --timeout >= 0 &&
			        !PayPalManager.cancelRequested);

			sendCancelledEvent(itemId);
		}
	}

	/**
	 * Sends a CONFIRM_EVENT with CANCELLED state, a null payKey and the transaction ref as memo;
	 * tryToProcessPayPalMessage forwards those four fields to the purchase listener.
	 */
	private static void sendCancelledEvent(String itemId){
		PayPalPaymentInfo info = new PayPalPaymentInfo();
		info.method = PaymentMethod.PAYPAL;
		info.state = PaymentState.CANCELLED;
		info.payKey = null;
		info.memo = itemId;
		Intent cancelEvent = new Intent(
				"com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT");
		cancelEvent.setClass(PayPalManager.appContext,
		                     BillingService.class);
		cancelEvent.putExtra("info", info);
		PayPalManager.appContext.startService(cancelEvent);
	}
}
