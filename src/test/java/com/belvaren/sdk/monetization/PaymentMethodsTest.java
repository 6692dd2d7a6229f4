package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentMethodsTest extends SdkTestCase {

	/** A phone with a market: the SDK's own mock market, whose binder the bind hands over. */
	static void handOverMockMarket(SdkTestCase test) {
		BillingService.useMockService = true;
		AndroidMarketServiceMock market = Robolectric.buildService(AndroidMarketServiceMock.class).create().get();
		shadowOf(test.app).setComponentNameAndServiceForBindService(new ComponentName(test.app, AndroidMarketServiceMock.class), market.onBind(null));
	}

	private Set availableMethods() throws Exception {
		Monetization monetization = start();
		awaitStartup();
		return monetization.getAvailablePaymentMethods();
	}

	@Test
	public void methodsFollowTheServersListAndNeedTheirMeans() throws Exception {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, "APP-80W284485P519543T");
		handOverMockMarket(this);
		server.paymentMethods = "[\"SMS\",\"PAYPAL\"]";
		assertEquals(Set.of(PaymentMethod.SMS, PaymentMethod.PAYPAL), availableMethods());
	}

	@Test
	public void smsNeedsATariffPayPalAnAppIdAndGoogleAMarket() throws Exception {
		server.tariffs = "[]";
		assertEquals(Set.of(), availableMethods());
	}

	@Test
	public void legalOptionLeavesOnlyGoogle() throws Exception {
		setMetaData(DeviceInfo.PAYPAL_APP_ID, "APP-80W284485P519543T");
		handOverMockMarket(this);
		server.settings = "{\"legal_option\":true}";
		assertEquals(Set.of(PaymentMethod.GOOGLE_APP_IN), availableMethods());
	}
}
