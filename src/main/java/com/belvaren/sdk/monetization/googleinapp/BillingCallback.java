/*
 * Receives billing events: the buy page intent, a purchase state change, and the confirmation
 * result. InAppBillingManager implements it and registers itself with BillingService.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.app.PendingIntent;

import com.belvaren.sdk.monetization.PurchaseDetails;

public interface BillingCallback {
	public void onBuyPageIntent(PendingIntent buyPageIntent);

	public void onPurchaseResponse(PurchaseDetails event);

	public void onConfirmResult(boolean aSuccess, PurchaseDetails event);

}
