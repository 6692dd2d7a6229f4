/*
 * Stands in for the Google billing service in tests and checks that billing actions arrive in a
 * fixed order. Actions reach it two ways, as intents in onStart and as request bundles in
 * sendBillingRequest, and both pass through verifyAction. verifyAction compares each action with
 * expectedActions at the static currentActionIndex and appends any mismatch to billingLog. Some
 * actions also push the flow on: ShowFakeBillingPage starts BillingService with a
 * purchase-information intent, and GET_PURCHASE_INFORMATION sends BillingService a purchase-state
 * change carrying canned order JSON. The static index and log are shared by every instance of the
 * service.
 */
package com.belvaren.sdk.monetization.googleinapp.test;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.googleinapp.PurchaseSecurity;

/**
 * Fake Google billing service that checks the order of received actions.
 */
public class AndroidMarketServiceMock extends Service
{
	private final AndroidMarketServiceBinder binder =
			new AndroidMarketServiceBinder(this);
	public static String billingLog = "";

	/**
	 * Order the test expects, mixing request-bundle names and the ShowFakeBillingPage intent
	 * action; any action beyond the fifth is logged as unexpected.
	 */
	static String[] expectedActions =
			{
					"CHECK_BILLING_SUPPORTED",
					"REQUEST_PURCHASE",
					"ShowFakeBillingPage",
					"GET_PURCHASE_INFORMATION",
					"CONFIRM_NOTIFICATIONS"
			};

	/**
	 * Static, so it keeps counting across service instances and binds until something resets it.
	 */
	static int currentActionIndex = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Sets the back-reference on every bind, so a client holding the binder can reach this
		// instance.
		binder.service = this;
        return binder;
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId)
	{
		String action = intent.getAction();
		verifyAction(action);

		Log.i("MONETIZATION",
				"fake billing android service: handleCommand() action: " +
				action);
		// Only this intent action has a side effect here; any other action is just checked and
		// logged.
		if ("ShowFakeBillingPage".equals(action))
		{
			Intent getPurchaseInformation = new Intent(
					"com.example.dungeons.GET_PURCHASE_INFORMATION");
			getPurchaseInformation.setClass(
					getApplicationContext(), BillingService.class);
            getApplicationContext().startService(getPurchaseInformation);
        }
    }

	/**
	 * Compares the action with the next expected one and records any
	 * mismatch in billingLog.
	 */
	private static void verifyAction(String action)
	{
		// Past the end of the list the index stops advancing, so every further action adds its own
		// line to billingLog.
		if (currentActionIndex >= expectedActions.length)
		{
			String additionalInfo =
					"Fake Google Billing Service: unexpected received " +
					action + ", currentActionIndex=" +
					currentActionIndex;

			billingLog += additionalInfo + "\n";
			Log.e("MONETIZATION", additionalInfo);
			return;
		}

		String expectedAction = expectedActions[currentActionIndex];

		// A mismatch is logged, but the index still advances below, so one wrong action does not
		// shift every later comparison; e.g. receiving GET_PURCHASE_INFORMATION at index 1 logs
		// "expected REQUEST_PURCHASE" and moves on to index 2.
		if (!expectedAction.equals(action))
		{
			String additionalInfo = "Fake Google Billing Service: expected " +
			                        expectedAction + " but received " + action +
			                        ", currentActionIndex=" + currentActionIndex;

			billingLog += additionalInfo + "\n";
			Log.e("MONETIZATION", additionalInfo);
		}

		currentActionIndex++;
	}

	public final Bundle sendBillingRequest(Bundle bundle)
	{
		// The request name comes from the BILLING_REQUEST entry and is checked against the same
		// sequence as the onStart actions.
		String request = (String) bundle.get("BILLING_REQUEST");
		verifyAction(request);
		Log.i("MONETIZATION",
				"fake google billing: sendBillingRequest, billingRequest=" +
				request);

		// A fresh nonce goes into the canned order JSON on every call, even when the request does
		// not use it.
		long nonce =
				PurchaseSecurity.generateNonce();
		String jsonString = "{\"nonce\":" + nonce +
		                    ",\"orders\":[{\"notificationId\":\"android.test.purchased\",\"orderId\":\"transactionId.android.test.purchased\",\"packageName\":\"com.ifree.donate\",\"productId\":\"android.test.purchased\",\"purchaseTime\":1315225917977,\"purchaseState\":0}]}";

		Bundle result = new Bundle();
		int resultCode = -1;

		if ("GET_PURCHASE_INFORMATION".equals(request))
		{
			Intent purchaseStateChanged = new Intent(
					"com.android.vending.billing.PURCHASE_STATE_CHANGED");
			purchaseStateChanged.setClass(
					getApplicationContext(), BillingService.class);

			purchaseStateChanged.putExtra(
					"inapp_signed_data", jsonString);
			purchaseStateChanged.putExtra(
					"inapp_signature", "NOT_IMPLEMENTED");
			getApplicationContext().startService(purchaseStateChanged);
		}
		else if ("REQUEST_PURCHASE".equals(request))
		{
			// The purchase answer is a broadcast PendingIntent aimed back at this class, returned
			// in a new bundle under PURCHASE_INTENT.
			Intent purchaseIntent = new Intent("XXX");
			purchaseIntent.setClass(
					getApplicationContext(), AndroidMarketServiceMock.class);
			result.putParcelable("PURCHASE_INTENT",
			                     PendingIntent.getBroadcast(
					                     getApplicationContext(), 0, purchaseIntent, 0));

			return result;
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(request))
		{
		}

		result.putInt("RESPONSE_CODE", resultCode);

		// For every request other than REQUEST_PURCHASE, the caller gets back the same bundle it
		// passed in.
		return bundle;
	}
}
