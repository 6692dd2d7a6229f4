package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for PayPal's Mobile Payments Library, a billing service that no registry serves. It
 * initializes for any app id and hands back the checkout Intent holding the payment and the
 * delegate; it reports no payment itself: only a test's own call of that delegate does.
 */
public class PayPal {
	private static PayPal instance;

	private String appId;

	/**
	 * Null until initWithAppID has run.
	 */
	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		instance = new PayPal();
		instance.appId = appId;
		return instance;
	}

	public boolean isLibraryInitialized() {
		return appId != null;
	}

	// Options of the checkout screen, which no screen here shows.
	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean shippingEnabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	/**
	 * The Intent of the checkout screen, with the payment and the delegate as extras
	 * "payment" and "delegate".
	 */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		Intent intent = new Intent("com.paypal.android.MEP.CHECKOUT");
		intent.putExtra("payment", payment);
		intent.putExtra("delegate", (Serializable) delegate);
		return intent;
	}
}
