/*
 * Background thread that runs a ServerConfirmationTask for one charged purchase, keeping the
 * blocking poll off the caller's thread. It holds InAppBillingManager.purchaseLock for the whole
 * poll, so confirmations run one after another.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.content.Context;

import com.belvaren.sdk.monetization.PurchaseDetails;

final class PurchaseNotifyThread extends Thread {

	PurchaseDetails event;
	Context context;

	final InAppBillingManager manager;

	public PurchaseNotifyThread(InAppBillingManager manager,
			Context context, PurchaseDetails event) {
		this.manager = manager;

		this.event = event;
		this.context = context;
	}

	@Override
	public final void run() {

		synchronized (InAppBillingManager.purchaseLock) {
			// testTransactionId is read when the thread runs, so a requestPurchase made in the
			// meantime changes what is sent.
			ServerConfirmationTask serverConfirmationTask = new ServerConfirmationTask(
					context, event, InAppBillingManager.testTransactionId, manager.promotionId);
			serverConfirmationTask.poll();
		}
	}
}
