/*
 * Tests PayPal payments. With a PayPal app id in the manifest, payPalPay opens a checkout activity
 * that carries the payment and a result delegate, and the test calls the delegate as the payer
 * would. The charge is reported from that result, and the confirmation comes only after the server
 * marks the invoice paid. Other tests cover refusals before PayPal is reached and unregistering
 * the listener while checkout waits for a library that never comes up.
 */
package com.belvaren.sdk.monetization.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.SdkTestCase;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PayPalPurchaseTest extends SdkTestCase {

	@Before
	public void appWithPayPal() {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, "APP-80W284485P519543T");
		// libraryInitialized is static, so it is reset to null before each test; the currency test
		// checks it is still null afterwards to show PayPal was never reached.
		PayPalManager.libraryInitialized = null;
	}

	@Test
	public void paymentIsChargedThenConfirmedByTheServer() throws Exception {
		Monetization monetization = start();
		awaitStartup();
		// payPalPay returns null rather than an id, and the checkout appears later, so the test
		// waits for the activity.
		assertNull(monetization.payPalPay(500, "USD", "Sword", "Magic sword", "level-5"));
		runUntil("checkout", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent checkout = shadowOf(app).getNextStartedActivity();
		PayPalPayment payment = (PayPalPayment) checkout.getSerializableExtra("payment");
		assertEquals("USD", payment.getCurrencyType());
		// The 500 becomes a subtotal of 5 (500 / 100). The check uses compareTo because
		// BigDecimal.equals would also compare scale.
		assertEquals(0, new BigDecimal(5).compareTo(payment.getSubtotal()));
		assertEquals("merchant@store.example", payment.getRecipient());
		// The IPN URL is built on the configured server host.
		assertTrue(payment.getIpnUrl().startsWith(server.getUrl() + "/paypal_notification/"));

		// PayPal's part: the payer paid
		((PayPalResultDelegate) checkout.getSerializableExtra("delegate")).onPaymentSucceeded("PK-1", "COMPLETED");
		// The transaction id is "invoice." plus the pay key the delegate received, PK-1 here.
		runUntil("money charged", () -> events.contains("PAYPAL MONEY_CHARGED invoice.PK-1"));
		// Charged is not confirmed: the confirmation waits for the server.
		assertFalse(events.contains("PAYPAL PURCHASE_CONFIRMED invoice.PK-1"));
		server.markPaid("invoice.PK-1");
		runUntil("confirmation", () -> events.contains("PAYPAL PURCHASE_CONFIRMED invoice.PK-1"));
		TransactionInfo info = (TransactionInfo) monetization.getAllTransactions().get(0);
		assertEquals("Sword", info.getMetaInfo());
		assertTrue(info.isMoneyCharged() && info.isMonetizationServerInformed() && info.isAndroidApplicationInformedAboutConfirmation());
	}

	@Test
	public void unknownCurrencyStopsBeforePayPal() throws Exception {
		try {
			start().payPalPay(500, "XYZ", "Sword", "Magic sword", "level-5");
			fail();
		} catch (PurchaseException expected) {
			assertEquals(PurchaseException.ErrorCode.INVALID_CURRENCY, errorCode(expected));
		}
		assertNull(PayPalManager.libraryInitialized);
	}

	@Test
	public void noAppIdNoPayPal() throws Exception {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, null);
		Monetization monetization = start();
		// Without an app id the method is unavailable, and payPalPay throws.
		assertFalse(monetization.isPaymentMethodAvailable(PaymentMethod.PAYPAL));
		try {
			monetization.payPalPay(500, "USD", "Sword", "Magic sword", "level-5");
			fail();
		} catch (PurchaseException expected) {
		}
	}

	@Test
	public void unregisterListenerStopsTheWaitingCheckoutAndFreesTheListener() throws Exception {
		PayPalManager.libraryInitialized = false; // a library that does not come up
		Monetization monetization = start();
		awaitStartup();
		monetization.payPalPay(500, "USD", "Sword", "Magic sword", "level-5");
		// The checkout thread sits in TIMED_WAITING while it waits for the library; the test waits
		// for that state before unregistering.
		runUntil("checkout waiting", () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread instanceof PayPalCheckoutThread && thread.getState() == Thread.State.TIMED_WAITING));

		// Unregistering must wake the waiting checkout, which then reports a cancel.
		assertTrue(monetization.unregisterListener(listener));
		runUntil("cancel", () -> events.contains("PAYPAL CANCELLED null"));
		// Even after a further purchase call, the static listener in DonateDataService must stay
		// null.
		monetization.smsPay("MTS", 100, "Sword", null);
		assertNull(DonateDataService.purchaseListener);
		ShadowLog.clear();
		start();
		// ShadowLog was cleared just before this start, so only its logs are searched for the
		// leftover-listener warning.
		assertFalse(ShadowLog.getLogsForTag("MONETIZATION").stream().anyMatch(log -> log.msg.contains("previous listener is not empty")));
	}
}
