/*
 * Checks which payment methods Monetization offers once its startup threads end. The inputs are
 * the server's method list, tariffs and settings, and whether a PayPal app id and a market are
 * present.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;

public class PaymentMethodsTest extends SdkTestCase {

	private Set availableMethods() throws Exception {
		Monetization monetization = start();
		awaitStartup();
		return monetization.getAvailablePaymentMethods();
	}

	@Test
	public void methodsFollowTheServersListAndNeedTheirMeans() throws Exception {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, "APP-80W284485P519543T");
		handOverMockMarket();
		server.paymentMethods = "[\"SMS\",\"PAYPAL\"]";
		assertEquals(Set.of(PaymentMethod.SMS, PaymentMethod.PAYPAL), availableMethods());
	}

	@Test
	public void smsNeedsATariffPayPalAnAppIdAndGoogleAMarket() throws Exception {
		server.tariffs = "[]";
		// There are no tariffs, no PayPal app id and no market, so none of the server's three
		// methods is expected.
		assertEquals(Set.of(), availableMethods());
	}

	@Test
	public void legalOptionLeavesOnlyGoogle() throws Exception {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, "APP-80W284485P519543T");
		handOverMockMarket();
		server.settings = "{\"legal_option\":true}";
		assertEquals(Set.of(PaymentMethod.GOOGLE_APP_IN), availableMethods());
	}
}
