/*
 * Covers tariff lookup and refresh. Nearest-tariff searches by currency and amount run against the
 * tariffs the server sends at startup. UpdateTariffs must report a fetch as due when no tariffs
 * are stored, when the network operator has changed, or when the stored tariffs are older than
 * maxTariffAge.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belvaren.sdk.monetization.database.UpdateTariffs;

import org.junit.Test;

public class TariffsTest extends SdkTestCase {

	@Test
	public void nearestTariffsOfTheServer() throws Exception {
		Monetization monetization = start();
		awaitStartup();
		assertTrue(monetization.hasTariffs());
		// For 280 USD the nearest server tariff is on service number 7133 and is priced 12000 in
		// its original currency.
		Tariff nearest = monetization.findNearestTariff("USD", 280);
		assertEquals("7133", nearest.getServiceNumber());
		assertEquals(Integer.valueOf(12000), nearest.getAmountInOriginalCurrency());
		// only the tariff of rate 30 lies within 25..35
		assertEquals(Integer.valueOf(100), monetization.findNearestTariffWithRate("USD", 280, 25, 35).getAmount());
		// No tariff has a rate within 50..60, so the result is null rather than the nearest tariff
		// outside the range; with no EUR tariffs the next lookup is null as well.
		assertNull(monetization.findNearestTariffWithRate("USD", 280, 50, 60));
		assertNull(monetization.findNearestTariff("EUR", 100));
	}

	@Test
	public void tariffsAreFetchedWhenMissingOldOrOfAnotherOperator() throws Exception {
		// UpdateTariffs is used here without a start, so the server host is set directly on the
		// static field.
		DeviceInfo.serverHost = server.getUrl();
		UpdateTariffs updateTariffs = new UpdateTariffs(app);
		assertTrue(updateTariffs.needsUpdate());
		updateTariffs.update();
		assertFalse(updateTariffs.needsUpdate());

		// After the network operator changes, the stored tariffs belong to another operator, so a
		// fetch is due again.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25002");
		assertTrue(updateTariffs.needsUpdate());
		updateTariffs.update();
		assertFalse(updateTariffs.needsUpdate());

		// A negative maximum age makes even freshly fetched tariffs too old. The finally block
		// restores one day, 24*60*60*1000 = 86,400,000 ms, because the field is static and shared
		// with later tests.
		UpdateTariffs.maxTariffAge = -60000;
		try {
			assertTrue(updateTariffs.needsUpdate());
		} finally {
			UpdateTariffs.maxTariffAge = 24 * 60 * 60 * 1000L;
		}
	}
}
