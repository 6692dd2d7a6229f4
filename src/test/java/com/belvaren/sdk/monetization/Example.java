/*
 * Runs the SDK end to end on Robolectric against a MonetizationServer and prints each step. It
 * gives the server one USD tariff and three payment methods, sets the app's promotion id and makes
 * the market unbindable. It then constructs Monetization, waits until SMS is available and pays by
 * SMS. Finally it runs the service the SDK started and prints the sent message, the stored
 * transactions and the server's check of the payment.
 */
package com.belvaren.sdk.monetization;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.belvaren.server.MonetizationServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The SDK as an app uses it, on Robolectric's phone against the monetization server's stand-in:
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Polls every 50 ms, 200 times at most, so about ten seconds; when time runs out it returns
	 * without failing.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MonetizationServer server = new MonetizationServer();
		server.tariffs = "[{\"currency\":\"USD\",\"amount\":100,\"service_number\":\"7132\",\"prefix\":\"pay\"}]";
		server.paymentMethods = "[\"SMS\",\"GOOGLE\",\"PAYPAL\"]";
		// the app's promotion id, as its manifest's meta-data gives it
		Bundle metaData = new Bundle();
		metaData.putString(DeviceInfo.PROMOTION_ID, "promo-7");
		// DeviceInfo reads the promotion id from this meta-data, so it is set before Monetization
		// is constructed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		// a phone with no market
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");

		Monetization monetization = new Monetization(server.getUrl(),
				(method, state, transactionId, orderId) -> System.out.println("event: " + method + " " + state + " " + transactionId), app);
		waitFor(() -> monetization.isPaymentMethodAvailable(PaymentMethod.SMS));
		System.out.println("payment methods: " + monetization.getAvailablePaymentMethods());
		// The server gives only one USD tariff, amount 100, so that is the tariff expected for
		// 120.
		Tariff tariff = monetization.findNearestTariff("USD", 120);
		System.out.println("nearest tariff to 120 USD: " + tariff.getAmount() + " by SMS to " + tariff.getServiceNumber());

		String uuid = monetization.smsPay("MTS", 100, "Sword", "level-1");
		// Android's part: it runs the service that the SDK started
		Intent command = shadowOf(app).getNextStartedService();
		// The next started intent is used to build DonateDataService, which then runs one command
		// with start id 1, as Android would do.
		Robolectric.buildService(DonateDataService.class, command).create().startCommand(0, 1);
		ShadowSmsManager phone = shadowOf(SmsManager.getDefault());
		waitFor(() -> phone.getLastSentTextMessageParams() != null && !monetization.getAllTransactions().isEmpty());
		System.out.println("SMS sent to " + phone.getLastSentTextMessageParams().getDestinationAddress() + ": "
				+ phone.getLastSentTextMessageParams().getText());
		for (Object stored : monetization.getAllTransactions()) {
			TransactionInfo info = (TransactionInfo) stored;
			System.out.println("stored: " + info.getPaymentMethod() + " " + info.getTransactionId() + " meta " + info.getMetaInfo()
					+ ", money charged: " + info.isMoneyCharged());
		}
		System.out.println("server says paid: " + monetization.checkTransaction(uuid));
		server.stop();
	}
}
