package com.belvaren.sdk.monetization.paypal;

import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;

import java.io.Serializable;

/**
 * Info about a PayPal payment, sent as intent extra.
 */
public final class PayPalPaymentInfo implements Serializable
{
	public PaymentMethod method;
	public PaymentState state;
	public String payKey;
	public String memo;
}
