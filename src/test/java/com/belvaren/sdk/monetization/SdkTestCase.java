/*
 * Base for the SDK tests on Robolectric. Before each test it sets the promotion id, makes the
 * market unbindable and grants phone-state permission. It also gives the phone an operator and a
 * device id, and starts a MonetizationServer with TARIFFS and three methods. It resets the SDK's
 * static state so no test sees another's. start constructs Monetization against that server with a
 * listener that records events, and runUntil drives the main looper and the started services until
 * a condition holds.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.sdk.monetization.polling.TransactionPoller;
import com.belvaren.sdk.monetization.sms.ExpiringStatusCache;
import com.belvaren.server.MonetizationServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone (Robolectric), the app's settings and the server stand-in, with Android's part of the
 * jobs: idling the main looper and running each service the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	/** Two tariffs of the operator: rates (RUB per USD) 30 and 40. */
	protected static final String TARIFFS = "[{\"currency\":\"USD\",\"amount\":100,\"service_number\":\"7132\",\"prefix\":\"pay\","
			+ "\"original_currency\":\"RUB\",\"amount_in_original_currency\":3000},"
			+ "{\"currency\":\"USD\",\"amount\":300,\"service_number\":\"7133\",\"prefix\":\"pay\","
			+ "\"original_currency\":\"RUB\",\"amount_in_original_currency\":12000}]";

	protected Application app;
	protected MonetizationServer server;
	/**
	 * Each event is stored as method, state and transaction id joined by spaces; the list is
	 * synchronized for access from several threads.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	protected final PurchaseListener listener = (method, state, transactionId, orderId) -> events.add(method + " " + state + " " + transactionId);
	/**
	 * Keeps counting across runStartedServices calls, so each started command gets a new start id.
	 */
	private int startId;

	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setMetaData(DeviceInfo.PROMOTION_ID, "promo-7");
		// a phone with no market
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// From this operator string, DeviceInfo gives MCC 250 (the first three characters) and MNC
		// 01 (the rest).
		shadowOf(telephony).setNetworkOperator("25001");
		shadowOf(telephony).setDeviceId("356938035643809");
		server = new MonetizationServer();
		server.tariffs = TARIFFS;
		server.paymentMethods = "[\"SMS\",\"GOOGLE\",\"PAYPAL\"]";
		// Static fields keep their values between tests in the same JVM. So the run-time host, the
		// billing mock flag, service and queues, the SMS counter and status cache, and the Google
		// block are all reset here.
		DeviceInfo.serverHost = null;
		BillingService.useMockService = false;
		BillingService.resetMarketService();
		BillingService.pendingRequests.clear();
		BillingService.requestsById.clear();
		DonateDataService.smsSentCount = 0;
		DonateDataService.statusTracker = new ExpiringStatusCache();
		MonetizationConfiguration.googleInAppBlocked = false;
		TransactionPoller.sleepInterval = 50;
		TransactionPoller.pollingTimeout = 4000;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Monetization start() throws Exception {
		return new Monetization(server.getUrl(), listener, app);
	}

	/** A phone with a market: the SDK's own mock market, whose binder the bind hands over. */
	protected void handOverMockMarket() {
		BillingService.useMockService = true;
		// The mock is created through Robolectric, and its onBind result is registered for its
		// component, so a bind to AndroidMarketServiceMock gets that binder.
		AndroidMarketServiceMock market = Robolectric.buildService(AndroidMarketServiceMock.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidMarketServiceMock.class), market.onBind(null));
	}

	/** Sets a value of the app's manifest meta-data, as an app gives its settings. */
	protected void setMetaData(String name, String value) {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The package may have no meta-data yet; a Bundle is created once, so later values are
		// added to it rather than replacing earlier ones.
		if (info.applicationInfo.metaData == null) {
			info.applicationInfo.metaData = new Bundle();
		}
		info.applicationInfo.metaData.putString(name, value);
	}

	protected static PurchaseException.ErrorCode errorCode(PurchaseException exception) throws Exception {
		// The errorCode field is read by reflection, with access forced open.
		Field errorCode = PurchaseException.class.getDeclaredField("errorCode");
		errorCode.setAccessible(true);
		return (PurchaseException.ErrorCode) errorCode.get(exception);
	}

	/** Waits for the startup threads (restore, tariff sync, log upload) to end. */
	protected static void awaitStartup() throws InterruptedException {
		// Joins each live thread of the three startup types, for at most 10 seconds each. Threads
		// started after this snapshot of threads is taken are not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RestoreTransactionsThread || thread instanceof TariffSyncThread || thread instanceof TransactionLogThread) {
				thread.join(10000);
			}
		}
	}

	/** Does Android's part until the condition holds, 15 seconds at most. */
	protected void runUntil(String what, Callable<Boolean> condition) throws Exception {
		// Each round idles the main looper, runs the services started meanwhile and sleeps 20 ms.
		// On timeout, fail names the wait and lists the events seen.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; events: " + events);
			}
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getAction() == null || intent.getComponent() == null) {
				continue; // Robolectric lists each bind among the starts; the SDK's starts name both
			}
			// The service class is loaded from the intent's component name, then created and given
			// the intent with the next start id.
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
		}
	}
}
