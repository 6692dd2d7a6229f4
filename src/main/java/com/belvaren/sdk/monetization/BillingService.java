/*
 * Bridges in-app billing requests to the market billing service, or to a local mock when
 * useMockService is set, and reports results to one static BillingCallback. Requests wait in the
 * static pendingRequests queue until onServiceConnected stores the binder and runs them in order.
 * It then stops the service with the highest start id it drained. onStart sorts incoming intents
 * by action: notification and purchase-information actions start new billing requests, signed
 * purchase-state broadcasts are verified and forwarded, response codes become payment states, and
 * other actions go to PayPalManager. Every callback is skipped while no observer is set, so
 * setPurchaseObserver must be called before results are expected.
 */
package com.belvaren.sdk.monetization;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.belvaren.sdk.monetization.googleinapp.BillingCallback;
import com.belvaren.sdk.monetization.googleinapp.BillingResponseCode;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.googleinapp.PurchaseInfo;
import com.belvaren.sdk.monetization.googleinapp.PurchaseSecurity;
import com.belvaren.sdk.monetization.googleinapp.PurchaseState;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceBinder;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.paypal.PayPalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {
	/**
	 * Chooses the mock or the real path in sendBundle, bindToMarketService and onServiceConnected
	 * alike; it must not change between binding and sending, or sendBundle uses a service that was
	 * never connected.
	 */
	public static boolean useMockService = false;
	public static Class marketServiceClass = null;

	/**
	 * Static, so it is shared by every instance; requests stay here until a bound connection runs
	 * them head first.
	 */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Lets a RESPONSE_CODE broadcast find the request it answers by its request id.
	 */
	static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();
	
	/**
	 * Set in onServiceConnected and cleared by resetMarketService; only the field matching
	 * useMockService is filled.
	 */
	static IMarketBillingService marketBillingService;
	static AndroidMarketServiceMock mockMarketService;
	static BillingCallback purchaseObserver;
	
	/**
	 * Uses whichever connection useMockService selects; the matching field must already be set by
	 * onServiceConnected, or this call throws NullPointerException.
	 */
	static Bundle sendBundle(Bundle bundle) throws RemoteException {
		if (!useMockService) {
			return marketBillingService.sendBillingRequest(bundle);
		} else {
			return mockMarketService.sendBillingRequest(bundle);
		}
	}
	
	public BillingService() {
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// The system can restart a started service with a null intent, and then there is nothing
		// to dispatch.
		if (intent == null) {
			Log.w("MONETIZATION", "BillingService received null intent");
			return;
		}
		try {
			String action = intent.getAction();
			Log.i("MONETIZATION", "BillingService onStart action: " + action);
			if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} 
			else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				// The single id is wrapped in an array because the request type takes a list of
				// ids.
				String[] notifyIds = new String[] { notifyId };
				getPurchaseInformation(startId, notifyIds);
			} 
			else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				purchaseStateChanged(startId, signedData, signature);
			}
			else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				
	            // A missing id gives -1, which normally matches no stored request, so only the
	            // removal below runs.
	            long requestId = intent.getLongExtra("request_id", -1);
	            // A broadcast without a code is treated as RESULT_ERROR, so it reports a failure
	            // rather than nothing.
	            BillingResponseCode responseCode = BillingResponseCode.fromOrdinal(intent.getIntExtra("response_code", BillingResponseCode.RESULT_ERROR.ordinal()));
	            
				// handle response error
				BillingRequest request = requestsById.get(requestId);	            
				if (request != null) {
					String requestClassName = request.getClass().getSimpleName();
					// A restore request is recognised by its simple class name; if it fails with a
					// developer error, billing unavailable or a generic error, googleInAppBlocked
					// is set for the whole SDK.
					if ("RestoreTransactions".equals(requestClassName)) {
						if (BillingResponseCode.RESULT_DEVELOPER_ERROR.equals(responseCode) || BillingResponseCode.RESULT_BILLING_UNAVAILABLE.equals(responseCode) || BillingResponseCode.RESULT_ERROR.equals(responseCode)) {
							MonetizationConfiguration.googleInAppBlocked = true;
							Log.w("MONETIZATION", "market is unavailable because unable to check previous transactions. responseCode=" + responseCode);
						}
					}
												
					Log.d("MONETIZATION", "checkResponseCode:" + request.getClass().getSimpleName() + ": " + responseCode);
					Log.d("MONETIZATION", "BillingRequest.responseCodeReceived: " + responseCode);
					
					// User cancel maps to CANCELLED; item unavailable, service unavailable,
					// developer error and error map to FAILED; any other code, such as success,
					// produces no callback here, because purchases are reported through
					// PURCHASE_STATE_CHANGED.
					PurchaseDetails purchaseDetails = new PurchaseDetails();
					purchaseDetails.paymentMethod = PaymentMethod.GOOGLE_APP_IN;
					if (responseCode.equals(BillingResponseCode.RESULT_USER_CANCELED)) {
						purchaseDetails.paymentState = PaymentState.CANCELLED;
						if (purchaseObserver != null) {
							purchaseObserver.onPurchaseResponse(purchaseDetails);
						}
						
					} else
					if (responseCode.equals(BillingResponseCode.RESULT_ITEM_UNAVAILABLE)) {
						purchaseDetails.paymentState = PaymentState.FAILED;
						if (purchaseObserver != null) {
							purchaseObserver.onPurchaseResponse(purchaseDetails);
						}
						
					} else
					if (responseCode.equals(BillingResponseCode.RESULT_SERVICE_UNAVAILABLE)) {
						purchaseDetails.paymentState = PaymentState.FAILED;
						if (purchaseObserver != null) {
							purchaseObserver.onPurchaseResponse(purchaseDetails);
						}
						
					} else
					if (responseCode.equals(BillingResponseCode.RESULT_DEVELOPER_ERROR)) {
						purchaseDetails.paymentState = PaymentState.FAILED;
						if (purchaseObserver != null) {
							purchaseObserver.onPurchaseResponse(purchaseDetails);
						}
						
					} else
					if (responseCode.equals(BillingResponseCode.RESULT_ERROR)) {
						purchaseDetails.paymentState = PaymentState.FAILED;
						if (purchaseObserver != null) {
							purchaseObserver.onPurchaseResponse(purchaseDetails);
						}
						
					}
				}
				// Removed whether or not the request was found, so each id is answered at most
				// once.
				requestsById.remove(requestId);
			}
			else if ("com.belvaren.sdk.monetization.NOTIFIED_SDK_SERVER".equals(action)) {
				boolean successful = intent.getBooleanExtra("successful", false);
				String description = intent.getStringExtra("description");
				PurchaseDetails purchaseDetails = (PurchaseDetails) intent.getSerializableExtra("info");
				if (purchaseObserver != null) {
					purchaseObserver.onConfirmResult(successful, purchaseDetails);
				}
			}
			else {
				// Actions not matched above are offered to PayPalManager; a false result just ends
				// handling.
				if (!PayPalManager.tryToProcessPayPalMessage(getApplicationContext(), action, intent)) {
					return;
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a malformed intent does not stop the
			// service.
			Log.e("MONETIZATION", "onStart: ", e);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is refused; callers talk to this service only through start intents.
		return null;
	}
	
	/**
	 * Gives a directly constructed instance a base context; bindService and getApplicationContext
	 * need one before they work.
	 */
	public final void attachContext(Context c) {
		attachBaseContext(c);
	}

    private void purchaseStateChanged(int startId, String signedData, String signature) {
        Log.i("MONETIZATION", "signed data: " + (signedData != null? signedData : "null"));
        //first verify purchase
        ArrayList<PurchaseInfo> purchases = PurchaseSecurity.verifyPurchase(signedData, signature);
        // A count of -1 in the log tells failed verification apart from an empty list.
        int purchasesSize = purchases != null ? purchases.size() : -1;
        Log.i("MONETIZATION", "Signed data: " + (signedData != null ? signedData : "null") + ", Purchases count: " + purchasesSize);

        if (purchases == null) {
            return;
        }

        ArrayList<String> notifyList = new ArrayList<String>();
        // Each verified purchase gives one callback; the notification ids are gathered and
        // confirmed together in a single request afterwards.
        for (PurchaseInfo pi : purchases) {
            if (pi.notificationId != null) {
                notifyList.add(pi.notificationId);
            }

            if (purchaseObserver != null) {
                PurchaseDetails purchaseDetails = new PurchaseDetails();
                // Fields land in differently named slots: payload becomes itemId, product id
                // becomes uuid, the whole signed data becomes orderId, and the payload last stored
                // by InAppBillingManager becomes currency.
                purchaseDetails.itemId = pi.developerPayload;
                purchaseDetails.metaInfo = pi.orderId;
                purchaseDetails.paymentMethod = PaymentMethod.GOOGLE_APP_IN;
                purchaseDetails.uuid = pi.productId;
                purchaseDetails.paymentState = getPaymentState(pi.purchaseState);
                purchaseDetails.timestamp = pi.purchaseTime;
                purchaseDetails.signature = signature;
                purchaseDetails.orderId = signedData;
                purchaseDetails.currency = InAppBillingManager.lastDeveloperPayload;
                purchaseObserver.onPurchaseResponse(purchaseDetails);
            } else {
                Log.w("MONETIZATION", "BillingService.purchaseStateChanged: observer is null");
            }
        }
        // A confirmation request is sent only when at least one purchase carried a notification
        // id.
        if (!notifyList.isEmpty()) {
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            // send confirm message to google server
            confirmNotifications(startId, notifyIds);
        }
    }

    private static PaymentState getPaymentState(PurchaseState purchaseState) {
        switch (purchaseState) {
            case PURCHASED:
                return PaymentState.MONEY_CHARGED;
            case CANCELED:
                return PaymentState.CANCELLED;
            case REFUNDED:
                return PaymentState.REFUNDED;
            // Any state without a mapping returns null, so callbacks can receive a null
            // paymentState.
            default:
                Log.e("MONETIZATION", "getPaymentState: undefined purchaseState: " + purchaseState);
                return null;
        }
    }

	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		Log.d("MONETIZATION", "getPurchaseInformation and runRequest");
		GetPurchaseInformation getPurchaseInformation = new GetPurchaseInformation(this, startId, notifyIds);
		// The result is whatever runRequest returns; the request keeps startId so the service can
		// be stopped once it completes.
		return getPurchaseInformation.runRequest();
	}
	
	private boolean confirmNotifications(int startId, String[] notifyIds) {
		Log.d("MONETIZATION", "confirmNotifications and runRequest");
		return new ConfirmNotifications(this, startId, notifyIds).runRequest();
	}
	
	/**
	 * A true result only means bindService accepted; the connection arrives later in
	 * onServiceConnected. A SecurityException is logged and gives false.
	 */
	final boolean bindToMarketService() {
		try {
			boolean bindResult = false;
			if (useMockService) {
				bindResult = bindService(new Intent(getApplicationContext(), AndroidMarketServiceMock.class), this, Context.BIND_AUTO_CREATE);
			} else {
				// setPackage makes the binding intent explicit to the market package, which newer
				// Android versions require for binding to a service.
				bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			}

			if (bindResult) {
				return true;
			} else {
				Log.e("MONETIZATION", "Could not bind to billing service.");
			}
		} catch (SecurityException e) {
			Log.e("MONETIZATION", "Security exception: " + e);
		}

		return false;
	}
	
	/**
	 * Stores the binder, then drains the queue: each request that gets a response code is removed.
	 * If one does not, it stays at the head, a rebind starts and draining stops, so the next
	 * connection retries that request first.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (useMockService) {
			AndroidMarketServiceBinder binder = (AndroidMarketServiceBinder) service;
			mockMarketService = binder.service;
		} else {
			marketBillingService = IMarketBillingService.Stub.asInterface(service);
		}

		// Stays -1 when nothing was drained, and then the service is not stopped.
		int maxStartId = -1;
		for (;;) {
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			boolean responseCodeReceived = request.executeRequest();
			if (responseCodeReceived) {
				pendingRequests.remove();
				// Example: after draining requests with codes 3 and 7, stopSelf(7) runs; it stops
				// the service only if no later start id has arrived.
				if (maxStartId < request.getRequestCode()) {
					maxStartId = request.getRequestCode();
				}
			} else {
				bindToMarketService();
				return;
			}
		}
		if (maxStartId >= 0) {
			Log.i("MONETIZATION", "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.w("MONETIZATION", "Billing service disconnected");
		resetMarketService();
	}

	/**
	 * Both are cleared, so sendBundle fails until the next onServiceConnected stores a new binder.
	 */
	static void resetMarketService() {
		marketBillingService = null;
		mockMarketService = null;
	}

	public final boolean checkBillingSupported() {
		Log.d("MONETIZATION", "checkBillingSupported and runRequest");
		CheckBillingSupported request = new CheckBillingSupported(this);
		return request.runRequest();
	}
	
	public final boolean requestPurchase(String productId, String developerPayload) {
		Log.d("MONETIZATION", "requestPurchase and runRequest");
		RequestPurchase request = new RequestPurchase(this, productId, developerPayload);
		return request.runRequest();
	}

	public final boolean requestRestoreTransactions() {
		Log.d("MONETIZATION", "requestRestoreTransactions");
		RestoreTransactions request = new RestoreTransactions(this);
		return request.runRequest();
	}
	
	/**
	 * Sets the observer that will be notified when in-app billing operations
	 * complete.
	 * @param observer the observer or null to
	 *     disable application notifications
	 */
	public static void setPurchaseObserver(BillingCallback observer) {
		purchaseObserver = observer;
	}
	
	public final void unbindMarketService() {
		// The observer is cleared before unbinding, so callbacks stop even when unbindService
		// throws for a service that is not bound.
		purchaseObserver = null;
		try {
			  unbindService(this);
			} catch (Exception e) {
				Log.w("MONETIZATION", "Service already unbinded");
			}
	}
}
