/*
 * Coordinates PayPal purchases through static state shared by its worker threads and the intent
 * handlers. startPayment records the payment's refs, checks that PayPal and internet are
 * available, and starts the library initialization (or marks it done when startup tasks have run).
 * It then starts PayPalCheckoutThread, which waits on libraryInitialized. Results come back as
 * intents: tryToProcessPayPalMessage records a charged payment, tells the listener and starts a
 * confirmation check, and it also passes each final confirm state to the listener. processHttpCall
 * applies deferred server replies to the stored transaction records.
 */
package com.belvaren.sdk.monetization.paypal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseDetails;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.exception.PurchaseException;

public class PayPalManager
{
	/** Payment recipient used when test mode is off. */
	static String defaultRecipient = "merchant@store.example";
	/** Payment recipient used when test mode is on. */
	static String sandboxRecipient = "sandbox_merchant@store.example";

	/**
	 * Used for application level synchronization on first initialization of
	 * paypal sdk library.
	 */
	final static Object initLock = new Object();
	/**
	 * Used for application level synchronization of paypal checkouts
	 */
	final static Object confirmLock = new Object();

	/** Result of the PayPal library initialization, null until it has run. */
	static Boolean libraryInitialized = null;
	/**
	 * Set to true only while PayPalInitThread is inside its initialization block, and reset in its
	 * finally block.
	 */
	static Boolean initInProgress = false;

	/**
	 * Application context.
	 */
	static Context appContext;

	/**
	 * Registered purchase listener.
	 */
	static PurchaseListener purchaseListener;

	/**
	 * Only the two-argument constructor sets this, so startPayment needs an instance built that
	 * way.
	 */
	DeviceInfo deviceInfo;

	/** current transactionRef. */
	public static String currentTransactionRef = null;
	/** value of currentCustomId before the current payment started. */
	public static String previousTransactionRef = null;

	static Long pendingTimestamp = null;
	/** description of the current payment. */
	static String currentCustomId = null;

	/**
	 * Read in the checkout thread's loop condition and cleared when a checkout starts waiting.
	 */
	static boolean cancelRequested = false;

	/**
	 * Reports false while initialization has not produced a result.
	 */
	public static boolean isInitialized()
	{
		if (libraryInitialized != null)
		{
			return libraryInitialized;
		}
		return false;
	}

	/**
	 * Worker of the deferred server calls: AsyncHttpTaskManager creates it to call
	 * processHttpCall.
	 */
	public PayPalManager()
	{
	}

	public PayPalManager(Context context, PurchaseListener listener)
	{
		appContext = context;
		purchaseListener = listener;
		deviceInfo = new DeviceInfo(context);
	}

	public static PurchaseListener getPurchaseListener()
	{
		return purchaseListener;
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	/**
	 * Starts library initialization if needed and launches the checkout.
	 */
	public final String startPayment(int amountCents,
	                                 String currencyType,
	                                 String transactionRef,
	                                 String merchantName,
	                                 String description)
			throws PurchaseException
	{
		// Each call moves the old description into previousTransactionRef before storing the new
		// one; e.g. payments described A and then B leave previousTransactionRef = A and
		// currentCustomId = B.
		currentTransactionRef = transactionRef;
		previousTransactionRef = currentCustomId;
		currentCustomId = description;

		if (!isPayPalAvailable(appContext))
		{
			throw new PurchaseException("PayPal is not available");
		}

		if (!deviceInfo.isInternetAvailable())
		{
			Log.w("MONETIZATION",
			      "paypal cancelled because internet connection is not available");
			throw new PurchaseException(
					PurchaseException.ErrorCode.NO_INTERNET_CONNECTION,
					"no internet connection, paypal cannot work without internet connection");
		}

		String appId = deviceInfo.getPayPalAppId();
		// PayPalInitThread returns without work once libraryInitialized is set, so starting it
		// again here does not re-run initialization.
		if (appId != null && (!initInProgress || libraryInitialized == null))
		{
			// With startup tasks run, the library is marked ready without starting it, which lets
			// the checkout thread take its simulated-payment path.
			if (MonetizationConfiguration.startupTasksRun)
			{
				libraryInitialized = true;
			}
			else
			{
				new PayPalInitThread(this).start();
			}
		}

		// The checkout starts right away and polls for initialization itself, so it does not wait
		// for the init thread to be scheduled.
		new PayPalCheckoutThread(deviceInfo, amountCents, currencyType,
		                         transactionRef, merchantName, description)
				.start();
		// Returns null; the outcome arrives later as intents handled by tryToProcessPayPalMessage.
		return null;
	}

	/**
	 * Handles PayPal payment and confirmation intents.
	 *
	 * @return true if the action belongs to PayPal
	 */
	public static boolean tryToProcessPayPalMessage(Context context,
	                                                String action,
	                                                Intent intent)
	{
		// Returns true for this action whatever the payment state, so callers stop looking for
		// another handler.
		if ("com.belvaren.sdk.monetization.PAYPAL_EVENT_RECEIVED".equals(action))
		{
			String payKey = intent.getStringExtra("payKey");
			PurchaseDetails info =
					(PurchaseDetails) intent.getSerializableExtra("info");
			// Reads the static ref at the moment the event arrives, which belongs to the most
			// recently started payment.
			String transactionRef = currentTransactionRef;

			Log.w("MONETIZATION", "transactionId: " + payKey);

			// Only a charged payment is recorded; CANCELLED events from the result handler fall
			// through without any work.
			if (info.paymentState == PaymentState.MONEY_CHARGED)
			{
				Log.i("MONETIZATION", "paypal payment processed!");
				TransactionRecorder transactionRecorder =
						new TransactionRecorder(context, PaymentMethod.PAYPAL);
				// The current description is stored with the payment, and the transaction ref
				// fills two columns.
				info.recordId = transactionRecorder.saveTransaction(
						payKey, transactionRef, currentCustomId, transactionRef);
				transactionRecorder.setMoneyCharged(payKey);
				try
				{
					if (purchaseListener != null)
					{
						purchaseListener.onPurchaseEventReceive(
								info.paymentMethod, info.paymentState,
								payKey, transactionRef);
						// The record is marked as seen by the application only if the listener
						// call returns without throwing; an exception is logged, and the
						// confirmation check below still starts.
						transactionRecorder.setApplicationInformed(
								payKey, true, false);
					}
				}
				catch (Exception e)
				{
					Monetization.errorLog(context,
					                      "tryToProcessPayPalMessage, onPurchaseEventReceive error: " +
					                      e.toString());
				}
				// Hands the previous description on as the check's productName, the same argument
				// order the simulated checkout uses.
				startConfirmationCheck(context, payKey,
				                       previousTransactionRef, transactionRef);
			}
			return true;
		}

		if ("com.belvaren.sdk.monetization.PAYPAL.CONFIRM_EVENT".equals(action))
		{
			PayPalPaymentInfo info =
					(PayPalPaymentInfo) intent.getSerializableExtra("info");

			Log.i("MONETIZATION", "paypal payment confirmed!");
			try
			{
				if (purchaseListener != null)
				{
					purchaseListener.onPurchaseEventReceive(
							info.method, info.state, info.payKey, info.memo);
					Log.d("MONETIZATION",
					      "application informed about payment state: " +
					      info.state);
					// Only a confirmed purchase is marked in the records; CANCELLED and
					// UNABLE_TO_RECEIVE_CONFIRM states reach the listener without a record update.
					if (info.state.equals(PaymentState.PURCHASE_CONFIRMED))
					{
						new TransactionRecorder(context, PaymentMethod.PAYPAL)
								.setApplicationInformed(info.payKey, false, true);
					}
				}
			}
			catch (Exception e)
			{
				Monetization.errorLog(context,
				                      "on paypal server confirmation, onPurchaseEventReceive error: " +
				                      e.toString());
			}
			return true;
		}

		return false;
	}

	static void startConfirmationCheck(Context context,
	                                   String payKey,
	                                   String productName,
	                                   String memo)
	{
		// Each call starts a new ConfirmationCheckThread.
		new ConfirmationCheckThread(context, payKey, productName, memo).start();
	}

	public static boolean isPayPalAvailable(Context context)
	{
		if (new DeviceInfo(context).getPayPalAppId() == null)
		{
			Log.i("MONETIZATION",
			      "PayPal is not available because appId is not configured in manifest.");
			return false;
		}

		try
		{
			// Loads the PayPal class by name to detect at runtime whether the library is present.
			Class.forName("com.paypal.android.MEP.PayPal");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			Log.w("MONETIZATION",
			      "PayPal library was not found. PayPal is not available.");
			return false;
		}
	}

	/**
	 * Asks a waiting checkout thread to stop.
	 */
	public static boolean requestCancel()
	{
		// Only raises the flag and always returns false; it affects a checkout thread only while
		// that thread is still waiting for initialization.
		cancelRequested = true;
		return false;
	}

	public void processHttpCall(Context context,
	                            String url,
	                            String content,
	                            int notificationId) throws Exception
	{
		Monetization.info("PayPalManager.processHttpCall called for url: " +
		                  url + ", content: " + content +
		                  " notificationId: " + notificationId);
		TransactionRecorder transactionRecorder =
				new TransactionRecorder(context, PaymentMethod.PAYPAL);
		// Compares the whole body as an exact string, so a reply with different spacing or extra
		// fields changes nothing.
		if ("{\"result\":\"confirmed\"}".equals(content))
		{
			transactionRecorder.setServerInformedById(
					notificationId, true);
			transactionRecorder.setApplicationInformedById(notificationId);
			return;
		}

		// A waiting reply marks the record as not yet confirmed by the server; any other content
		// is ignored.
		if ("{\"result\":\"waiting\"}".equals(content))
		{
			transactionRecorder.setServerInformedById(
					notificationId, false);
		}
	}
}
