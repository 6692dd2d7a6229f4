/*
 * Tests the replay of server calls that failed while the server was down. Each failed call is
 * stored with its transaction's row id and the worker class meant to handle the answer.
 * processAllHttpTasks later sends the stored calls again and hands each answer to its worker.
 * Three transactions are marked paid before the replay and must end fully informed; the fourth
 * stays unpaid. A second replay must send no requests at all, whether the transaction was paid or
 * not.
 */
package com.belvaren.sdk.monetization.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkTestCase;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.TransactionRecorder;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;
import com.belvaren.sdk.monetization.transaction.TransactionStorage;

import org.junit.Test;

public class DeferredNotificationsTest extends SdkTestCase {

	/** A server call of the worker that failed: stored for the timer. */
	private void failedCall(PaymentMethod method, String transactionId, String path, Class worker) throws Exception {
		// The row id returned by saveTransaction links the stored call to its transaction; it is
		// narrowed to int for fetchUrlDirectly.
		long id = new TransactionRecorder(app, method).saveTransaction(transactionId, "meta", "Sword", "7132");
		String url = server.getUrl() + path + transactionId;
		try {
			// The server is unavailable, so this must throw PurchaseException, leaving a failed
			// call for the later replay.
			AsyncHttpTaskManager.getInstance(app).fetchUrlDirectly(app, url, worker, (int) id, -1);
			fail();
		} catch (PurchaseException expected) {
		}
	}

	private TransactionInfo transaction(String transactionId) {
		return new TransactionStorage(app).findByTransactionId(transactionId).getTransactionInfo();
	}

	@Test
	public void failedCallsAreReplayedIntoTheirWorkers() throws Exception {
		// All four calls fail first. The server comes back and three ids are marked paid only
		// afterwards, so the replay sees the new state.
		server.unavailable = true;
		failedCall(PaymentMethod.SMS, "sms-1", "/api1/billing/get_payment_status?event_id=", SmsPurchaseManager.class);
		failedCall(PaymentMethod.GOOGLE_APP_IN, "order-1", "/api1/notifier/in_app_notification?transaction_id=", InAppBillingManager.class);
		failedCall(PaymentMethod.PAYPAL, "invoice.PK-1", "/api1/billing/get_payment_status?event_id=", PayPalManager.class);
		failedCall(PaymentMethod.PAYPAL, "invoice.PK-2", "/api1/billing/get_payment_status?event_id=", PayPalManager.class);
		server.unavailable = false;
		server.markPaid("sms-1");
		server.markPaid("order-1");
		server.markPaid("invoice.PK-1");

		AsyncHttpTaskManager.getInstance(app).processAllHttpTasks(app);
		for (String transactionId : new String[] { "sms-1", "order-1", "invoice.PK-1" }) {
			TransactionInfo info = transaction(transactionId);
			assertTrue(transactionId, info.isMonetizationServerInformed() && info.isApplicationServerInformed()
					&& info.isAndroidApplicationInformedAboutConfirmation());
		}
		// PK-2 was never marked paid: it still counts as reported to the monetization server, but
		// the app server is not informed.
		assertTrue(transaction("invoice.PK-2").isMonetizationServerInformed());
		assertFalse(transaction("invoice.PK-2").isApplicationServerInformed());

		// each replayed call is done with
		int requests = server.requests.size();
		AsyncHttpTaskManager.getInstance(app).processAllHttpTasks(app);
		assertEquals(requests, server.requests.size());
	}
}
