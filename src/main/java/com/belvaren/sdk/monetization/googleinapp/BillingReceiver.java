/*
 * Broadcast receiver that forwards billing broadcasts to BillingService. It matches the intent
 * action, copies the relevant extras into a new explicit intent aimed at BillingService, and
 * starts that service. Three actions are handled, and any other action is only logged. The
 * receiver keeps no state, so each broadcast is forwarded on its own.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;

public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		Log.i("MONETIZATION", "BillingReceiver: onReceive action: " + action);
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// Signed data and signature are forwarded unchanged and may be null if the broadcast
			// lacks them.
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(context, signedData, signature);
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			Log.i("MONETIZATION", "notifyId: " + notifyId);
			notify(context, notifyId);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request id falls back to -1, the same value as
			// DefaultValues.defaultRequestId.
			long requestId = intent.getLongExtra("request_id", -1);
			// The response code travels as a BillingResponseCode ordinal; when absent it defaults
			// to RESULT_ERROR's ordinal, 6, which fromOrdinal maps back to RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra("response_code",
					BillingResponseCode.RESULT_ERROR.ordinal());
			responseCodeReceived(context, requestId, responseCodeIndex);
		} else {
			Log.w("MONETIZATION", "unexpected action: " + action);
		}

	}

	private void purchaseStateChanged(Context context, String signedData, String signature) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.setClass(context, BillingService.class);
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", signature);
		context.startService(intent);
	}

	/**
	 * Forwards the notification id under a different action from the incoming broadcast, so
	 * BillingService receives a purchase-information request rather than the raw notify action.
	 */
	private void notify(Context context, String notifyId) {
		Intent intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
		intent.setClass(context, BillingService.class);
		intent.putExtra("notification_id", notifyId);
		context.startService(intent);
	}

	private void responseCodeReceived(Context context, long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setClass(context, BillingService.class);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		context.startService(intent);
	}
}
