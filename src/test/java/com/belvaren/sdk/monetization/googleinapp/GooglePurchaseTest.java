/*
 * Covers Google in-app purchases through the v1 market billing service. Most tests use
 * AndroidMarketServiceMock, which plays a scripted series of market actions. One test uses
 * ScriptedMarket, whose recorded request ids let it broadcast chosen response codes. A purchase is
 * charged once the server has the in-app notification and confirmed once the server marks the
 * order paid, and polling that runs out reports it unconfirmed. With no market handed over the
 * purchase is refused; cancel and error codes are reported per purchase, and an error on the
 * restore request blocks the method.
 */
package com.belvaren.sdk.monetization.googleinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkTestCase;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.polling.TransactionPoller;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class GooglePurchaseTest extends SdkTestCase {
	/**
	 * Order id that the events and the server's notification list are matched against for a
	 * purchase of android.test.purchased.
	 */
	private static final String ORDER = "transactionId.android.test.purchased";

	/** A market of the test's own: each request gets the next request id, a purchase a buy page. */
	static class ScriptedMarket extends IMarketBillingService.Stub {
		/**
		 * Last request id handed out for each BILLING_REQUEST type, so respond() can answer the
		 * latest purchase or restore request.
		 */
		final Map<String, Long> lastIds = new ConcurrentHashMap<String, Long>();
		private final Context context;
		/**
		 * Counter behind the request ids; sendBillingRequest is synchronized, so ids start at 1
		 * and never repeat.
		 */
		private long nextId;

		ScriptedMarket(Context context) {
			this.context = context;
		}

		@Override
		public synchronized Bundle sendBillingRequest(Bundle request) {
			Bundle response = new Bundle();
			// Pre-increment: the first request gets id 1, and the same value is stored in lastIds.
			response.putLong("REQUEST_ID", ++nextId);
			lastIds.put(request.getString("BILLING_REQUEST"), nextId);
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
				// Only purchase requests get a buy page. Its intent is a plain broadcast, so the
				// test sets the outcome by broadcasting a response code itself.
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, 0, new Intent("buy-page"), 0));
			}
			return response;
		}
	}

	/** Started with the mock market, which then counts its expected actions from the purchase on. */
	private Monetization startWithMockMarket() throws Exception {
		handOverMockMarket();
		Monetization monetization = start();
		awaitStartup();
		// Runs the main looper's queued work so binding and startup callbacks finish before the
		// purchase begins.
		shadowOf(Looper.getMainLooper()).idle();
		// The field is a private static, so it is reached by reflection and set with null as the
		// instance. Clearing billingLog keeps only what the purchase itself logs, and the first
		// test expects that to be nothing.
		Field index = AndroidMarketServiceMock.class.getDeclaredField("currentActionIndex");
		index.setAccessible(true);
		index.setInt(null, 1);
		AndroidMarketServiceMock.billingLog = "";
		return monetization;
	}

	/** The market's answer to a request, broadcast to the app. */
	private void respond(long requestId, BillingResponseCode code) {
		// Addressed to the app's package so the SDK's receiver gets it. The code is sent as the
		// enum's ordinal, so BillingResponseCode's constant order must match the market's numeric
		// codes.
		Intent response = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName());
		response.putExtra("request_id", requestId);
		response.putExtra("response_code", code.ordinal());
		app.sendBroadcast(response);
	}

	@Test
	public void purchaseIsChargedThenConfirmedByTheServer() throws Exception {
		Monetization monetization = startWithMockMarket();
		assertEquals("", monetization.googleAppInPay("android.test.purchased", "Sword", "level-4"));
		// The charge event is expected only after the notification has reached the server; no
		// confirmation follows until the server marks the order paid.
		runUntil("notification", () -> server.inAppNotifications.contains(ORDER));
		assertEquals(List.of("GOOGLE_APP_IN MONEY_CHARGED " + ORDER), events);
		server.markPaid(ORDER);
		runUntil("confirmation", () -> events.contains("GOOGLE_APP_IN PURCHASE_CONFIRMED " + ORDER));
		assertEquals("", AndroidMarketServiceMock.billingLog);
		TransactionInfo info = (TransactionInfo) monetization.getAllTransactions().get(0);
		assertEquals("level-4", info.getMetaInfo());
		assertTrue(info.isMoneyCharged() && info.isMonetizationServerInformed() && info.isAndroidApplicationInformedAboutConfirmation());
	}

	@Test
	public void purchaseUnconfirmedWhenPollingEnds() throws Exception {
		Monetization monetization = startWithMockMarket();
		// Polling is shortened so it ends before the order is ever marked paid.
		TransactionPoller.pollingTimeout = 300;
		monetization.googleAppInPay("android.test.purchased", "Sword", "level-4");
		runUntil("end of polling", () -> events.contains("GOOGLE_APP_IN UNABLE_TO_RECEIVE_CONFIRM " + ORDER));
	}

	@Test
	public void noMarketRefusesThePurchase() throws Exception {
		try {
			// No mock market was handed over in this test, so the purchase throws instead of
			// returning.
			start().googleAppInPay("android.test.purchased", "Sword", "level-4");
			fail();
		} catch (PurchaseInvalidBillingMethodException expected) {
		}
	}

	@Test
	public void responseCodesCancelFailOrBlock() throws Exception {
		ScriptedMarket market = new ScriptedMarket(app);
		// Clears Robolectric's list of actions that refuse to bind, then maps the market's bind
		// intent to ScriptedMarket so the SDK's bindService gets this binder.
		shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		// Static flag cleared before start(); the block step later answers a RESTORE_TRANSACTIONS
		// request, so one must have been sent.
		InAppBillingManager.pendingRestored = false;
		Monetization monetization = start();
		awaitStartup();
		shadowOf(Looper.getMainLooper()).idle();

		monetization.googleAppInPay("android.test.purchased", "Sword", "level-4");
		// Each purchase overwrites REQUEST_PURCHASE in lastIds, so the answer goes to the latest
		// purchase; a cancel reports a null transaction id.
		respond(market.lastIds.get("REQUEST_PURCHASE"), BillingResponseCode.RESULT_USER_CANCELED);
		runUntil("cancel", () -> events.contains("GOOGLE_APP_IN CANCELLED null"));
		monetization.googleAppInPay("android.test.purchased", "Sword", "level-4");
		respond(market.lastIds.get("REQUEST_PURCHASE"), BillingResponseCode.RESULT_ERROR);
		runUntil("failure", () -> events.contains("GOOGLE_APP_IN FAILED null"));
		// A failed purchase leaves the method available; only the error on the restore request
		// below blocks it.
		assertTrue(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));

		respond(market.lastIds.get("RESTORE_TRANSACTIONS"), BillingResponseCode.RESULT_ERROR);
		// googleInAppBlocked is a static flag, polled until the SDK sets it.
		runUntil("block", () -> MonetizationConfiguration.googleInAppBlocked);
		assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN));
	}

	@Test
	public void purchaseStateWithAnUnknownNonceIsIgnored() throws Exception {
		Monetization monetization = startWithMockMarket();
		// Signed data with nonce 12345, a nonce the SDK never issued; it must be dropped with no
		// events and no stored transaction.
		Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName());
		changed.putExtra("inapp_signed_data", "{\"nonce\":12345,\"orders\":[{\"notificationId\":\"n-1\",\"orderId\":\"order-1\","
				+ "\"packageName\":\"com.belvaren.sdk.monetization\",\"productId\":\"sword\",\"purchaseTime\":1315225917977,\"purchaseState\":0}]}");
		changed.putExtra("inapp_signature", "signature");
		app.sendBroadcast(changed);
		// The broadcast counts as handled once no started service is left in the queue.
		runUntil("the broadcast handled", () -> shadowOf(app).peekNextStartedService() == null);
		assertEquals(List.of(), events);
		assertTrue(monetization.getAllTransactions().isEmpty());
	}
}
