package com.paypal.android.MEP;

/**
 * Stand-in for the callback of PayPal's Mobile Payments Library: the library calls it with the
 * outcome of a checkout. Here only a test's own call reports an outcome.
 */
public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
