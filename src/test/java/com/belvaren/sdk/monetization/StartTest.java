/*
 * Drives the SDK's start against the test server. A start restores the server's transactions,
 * syncs tariffs, payment methods and settings, and uploads log lines stored before it, and a
 * second start in the same app must not fetch the transactions or tariffs again. A missing
 * promotion id must make the start throw PurchaseConfigurationException. MonetizationInitializer
 * must run the same background startup tasks as start().
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.ServerSettingsManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;

import org.junit.Test;

public class StartTest extends SdkTestCase {

	/**
	 * Counts recorded requests whose path begins with the given prefix, so a request with a query
	 * string after the path still counts.
	 */
	private long requestsTo(String path) {
		return server.requests.stream().filter(request -> request.startsWith(path)).count();
	}

	@Test
	public void startupRestoresSyncsAndUploadsOnce() throws Exception {
		// The server's only transaction has payment_method 3, which must come back as PAYPAL, and
		// is flagged as already reported to the app server.
		server.transactions = "[{\"transaction_id\":\"srv-1\",\"payment_method\":3,\"meta_info\":\"level-2\",\"product_name\":\"Sword\","
				+ "\"event_date\":\"2026-01-02 10:20:30\",\"app_server_informed\":true}]";
		server.settings = "{\"legal_option\":false,\"promo_banner\":true}";
		// Logged before any start, so only the startup task can upload it; it must be the first
		// uploaded line and end in "ERROR" plus the message.
		TransactionLog.logMessage(app, "stored before the start", true);
		// the host given to the constructor wins over the manifest's
		setMetaData(DeviceInfo.SERVER_HOST, "http://127.0.0.1:9");

		start();
		awaitStartup();
		// The second start follows a finished first startup, so restored transactions must not be
		// fetched again and the list request count stays at 1.
		Monetization second = start();
		awaitStartup();

		assertEquals(1, second.getAllTransactions().size());
		assertEquals(1, requestsTo("/api1/transaction_list/get_transactions"));
		TransactionInfo restored = (TransactionInfo) second.getAllTransactions().get(0);
		assertEquals("srv-1", restored.getTransactionId());
		assertEquals(PaymentMethod.PAYPAL, restored.getPaymentMethod());
		assertTrue(restored.isMoneyCharged() && restored.isApplicationServerInformed());
		DatabaseSession db = new DatabaseSession(app);
		assertTrue(db.hasTariffs() && db.isMethodEnabled("SMS") && db.isMethodEnabled("PAYPAL"));
		ServerSettingsManager settings = new ServerSettingsManager(app);
		assertTrue(settings.getBooleanSetting("promo_banner", false));
		assertFalse(settings.getBooleanSetting("legal_option", true));
		// The server never sent this key, so the default passed in, true, comes back.
		assertTrue(settings.getBooleanSetting("not_from_the_server", true));
		assertTrue(server.logLines.get(0).endsWith("ERROR stored before the start"));
		// tariffs are fresh, so the second start syncs nothing again
		assertEquals(1, requestsTo("/api1/update/get_tariffs"));
	}

	@Test
	public void noPromotionIdRefusesTheStart() throws Exception {
		// Without the promotion id the constructor must throw before any background work.
		setMetaData(DeviceInfo.PROMOTION_ID, null);
		try {
			start();
			fail();
		} catch (PurchaseConfigurationException expected) {
		}
	}

	@Test
	public void initializerStartsTheSameTasks() throws Exception {
		// The initializer takes no host argument, so the manifest entry has to point at the test
		// server.
		setMetaData(DeviceInfo.SERVER_HOST, server.getUrl());
		new MonetizationInitializer(app);
		awaitStartup();
		assertTrue(new DatabaseSession(app).hasTariffs());
		assertTrue(new DatabaseSession(app).isMethodEnabled("GOOGLE"));
	}
}
