/*
 * Coordinates in-app purchases through BillingService and reports their progress to the app's
 * PurchaseListener. The constructor registers the listener in a static slot, attaches a
 * BillingService, registers this object as its BillingCallback, and requires a promotion id.
 * requestPurchase starts a purchase, and the BillingCallback methods handle the buy page, state
 * changes and confirmation results. A charged purchase is recorded through TransactionRecorder and
 * confirmed with the SDK server on a PurchaseNotifyThread, while processHttpCall applies server
 * answers that arrive later. The listener, test transaction id, payload and restore flag are
 * static, so all instances share them.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseDetails;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.database.ServerSettingsManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;

public class InAppBillingManager implements BillingCallback {
	/**
	 * Package-private so PurchaseNotifyThread can hold it; this makes server confirmations run one
	 * at a time across every manager.
	 */
	final static Object purchaseLock = new Object();

	private final static Object pendingLock = new Object();
	private static final Object listenerLock = new Object();

	private boolean billingSupported = false;
	private BillingService billingService;
	private Context context;
	String promotionId;
	/**
	 * Volatile, so unlocked reads such as the one in onPurchaseResponse see the latest value;
	 * writes happen under listenerLock.
	 */
	static volatile PurchaseListener listener;
	/**
	 * Set by requestPurchase and read when a callback's metaInfo marks a test transaction; being
	 * static, each later request overwrites it.
	 */
	static String testTransactionId;
	/**
	 * Volatile fast-path flag for the double-checked test in restorePendingTransactions.
	 */
	static volatile boolean pendingRestored = false;

	/**
	 * Checks support with a throwaway BillingService; in test mode it skips the check and reports
	 * true.
	 */
	public static boolean isBillingSupported(Context context) {
		if (MonetizationConfiguration.isTestMode()) {
			return true;
		}
		BillingService service = new BillingService();
		service.attachContext(context);
		return service.checkBillingSupported();
	}

	public final boolean isSupported() {
		return billingSupported;
	}

	/**
	 * Creates an unconfigured manager: context and billingService stay null and no listener is
	 * registered.
	 */
	public InAppBillingManager() throws PurchaseException {

	}

	/**
	 * Overwritten by each requestPurchase call, so it holds only the payload of the latest
	 * request.
	 */
	public static String lastDeveloperPayload = null;

	public InAppBillingManager(Context context, PurchaseListener listener)
			throws PurchaseException {

		// A null listener leaves whatever listener is already registered in place.
		if (listener != null) {
			synchronized (listenerLock) {
				// An existing listener is only logged, then overwritten by the new one.
				if (InAppBillingManager.listener != null) {
					Log.e(
							"MONETIZATION",
							"Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object");
					TransactionLog
							.logMessage(
									context,
									"Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object",
									true);
				}
				InAppBillingManager.listener = listener;
			}
		}

		this.context = context;

		billingService = new BillingService();
		billingService.attachContext(context);
		BillingService.setPurchaseObserver(this);

		this.billingSupported = billingService.checkBillingSupported();

		DeviceInfo deviceInfo = new DeviceInfo(context);
		this.promotionId = deviceInfo.getPromotionId();
		// Runs after listener and observer registration, which stay in place if this throws; for
		// example, a promotion id of three spaces trims to empty and throws.
		if ((this.promotionId == null) || (this.promotionId.trim().length() == 0))
			throw new PurchaseConfigurationException(
					"com.belvaren.sdk.monetization.PROMOTION_ID cannot be empty");
	}

	/**
	 * Records test state and the payload before delegating: a product id containing "android.test"
	 * stores metaInfo as testTransactionId, and any other id clears it. Only productId and
	 * metaInfo reach BillingService, whose result is returned.
	 */
	public final boolean requestPurchase(String productId, String developerPayload,
			String metaInfo) {
		if (productId != null && productId.indexOf("android.test") >= 0) {
			testTransactionId = metaInfo;
		} else {
			testTransactionId = null;
		}
		lastDeveloperPayload = developerPayload;
		return billingService.requestPurchase(productId, metaInfo);
	}

	/**
	 * Opens the buy page by sending the pending intent or, when BillingService.useMockService is
	 * set, starts AndroidMarketServiceMock through the billing service instead. A cancelled
	 * pending intent is only logged.
	 */
	@Override
	public final void onBuyPageIntent(PendingIntent intent) {
		try {
			if (!BillingService.useMockService) {
				intent.send();
			} else {
				Intent mockIntent = new Intent("ShowFakeBillingPage");

				mockIntent.setClass(context, AndroidMarketServiceMock.class);
				this.billingService.startService(mockIntent);
			}
		} catch (CanceledException e) {
			Log.e("MONETIZATION", "buyPageIntentResponse: " + e);
		}
	}

	/**
	 * Handles a purchase state change. For MONEY_CHARGED only, it saves the transaction, marks it
	 * charged and starts server confirmation in the background; then, for every state, it tells
	 * the listener and marks the app informed. Listener exceptions are logged, not rethrown, and
	 * the app is then not marked informed.
	 */
	@Override
	public final void onPurchaseResponse(PurchaseDetails details) {

		PaymentState state = details.paymentState;
		String localId = details.itemId;

		// Test transactions report the id stored by requestPurchase instead of the item id.
		if ((details.metaInfo != null) && (details.metaInfo.indexOf("transactionId.android.test") >= 0))
			localId = testTransactionId;

		TransactionRecorder recorder = new TransactionRecorder(context, PaymentMethod.GOOGLE_APP_IN);

		if (state == PaymentState.MONEY_CHARGED) {
			Log.i("MONETIZATION", "MONEY_CHARGED (google) event received");
			// recordId is set before the thread starts, because ServerConfirmationTask sends it as
			// the notification id, or -1 when it is null.
			details.recordId = recorder.saveTransaction(details.metaInfo,
					localId, details.currency, details.uuid);
			recorder.setMoneyCharged(details.metaInfo);
			new PurchaseNotifyThread(this, context, details).start();
		}

		if (listener != null)
			try {
				listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN,
						state, details.metaInfo, localId);
				recorder.setApplicationInformed(details.metaInfo, true, false);
			} catch (Exception e) {
				Monetization.errorLog(context,
						"InApp, listener.onPurchaseEventReceive for " + state
								+ " for order id: " + details.metaInfo + ": "
								+ e.toString());
			}
		else
			Log.w("MONETIZATION", "purchaseResponse: listener is null");
	}

	/**
	 * Reports the confirmation outcome: success sends PURCHASE_CONFIRMED and marks the app
	 * informed of the confirmation, while failure sends UNABLE_TO_RECEIVE_CONFIRM. With no
	 * listener nothing happens, and listener exceptions reach the caller.
	 */
	@Override
	public final void onConfirmResult(boolean success, PurchaseDetails details) {
		// One snapshot taken under listenerLock, so a concurrent dispose cannot null the listener
		// between the check and the call.
		PurchaseListener currentListener = getListener();

		String localId;

		if (currentListener != null) {
			localId = details.itemId;

			if ((details.metaInfo != null) && (details.metaInfo.indexOf("transactionId.android.test") >= 0))
				localId = testTransactionId;
			if (success) {
				currentListener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN,
						PaymentState.PURCHASE_CONFIRMED, details.metaInfo,
						localId);
				TransactionRecorder recorder = new TransactionRecorder(context, PaymentMethod.GOOGLE_APP_IN);
				recorder.setApplicationInformed(details.metaInfo, false, true);
			} else
				currentListener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN,
						PaymentState.UNABLE_TO_RECEIVE_CONFIRM,
						details.metaInfo, localId);
		}
	}

	private static PurchaseListener getListener() {
		synchronized (listenerLock) {
			return listener;
		}
	}

	/**
	 * Clears the shared listener, which affects every manager instance, and unbinds the market
	 * service; it always returns true.
	 */
	public final boolean dispose() {
		synchronized (listenerLock) {
			listener = null;
		}
		billingService.unbindMarketService();

		return true;
	}

	/**
	 * Once the stored PENDING_TRANSACTIONS_RESTORED setting is set, later calls return without
	 * asking again. The volatile flag lets repeat calls in the same process skip both the lock and
	 * the settings lookup.
	 */
	public final void restorePendingTransactions() {
		if (pendingRestored)
			return;

		// The second check under the lock stops two threads that both passed the first test from
		// both requesting restoration.
		synchronized (pendingLock) {
			if (pendingRestored)
				return;

			ServerSettingsManager settingsManager = new ServerSettingsManager(
					context);
			if (settingsManager.getBooleanSetting(
					"PENDING_TRANSACTIONS_RESTORED", false)) {
				pendingRestored = true;
				return;
			}

			billingService.requestRestoreTransactions();
			// The setting is stored right after the request is issued, not after the restore
			// completes.
			settingsManager.setSettingEnabled("PENDING_TRANSACTIONS_RESTORED");
			pendingRestored = true;
		}
	}

	/**
	 * Applies a server answer to a deferred HTTP call, keyed by notificationId, which
	 * ServerConfirmationTask takes from the record id. A "confirmed" answer marks both the server
	 * and the app informed, "unavailable_app_server" marks the server not informed, and any other
	 * answer changes nothing.
	 */
	public void processHttpCall(Context ctx, String localUrl, String rawAnswer,
			int notificationId) throws Exception {
		Monetization.info("InAppBillingManager.processHttpCall called for url: "
				+ localUrl
				+ ", content: "
				+ rawAnswer + " notificationId: " + notificationId);
		TransactionRecorder recorder = new TransactionRecorder(
				ctx, PaymentMethod.GOOGLE_APP_IN);
		// The body is compared with its JSON quote characters included, so a bare confirmed
		// without quotes does not match.
		if ("\"confirmed\"".equals(rawAnswer)) {
			recorder.setServerInformedById(
					notificationId, true);
			recorder.setApplicationInformedById(notificationId);
			return;
		}

		if ("\"unavailable_app_server\"".equals(rawAnswer)) {
			recorder.setServerInformedById(
					notificationId, false);
		}
	}
}
