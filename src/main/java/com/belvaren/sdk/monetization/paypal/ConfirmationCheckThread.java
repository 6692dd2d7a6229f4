package com.belvaren.sdk.monetization.paypal;

import android.content.Context;

/**
 * Polls the server for the confirmation of a PayPal payment.
 * Runs in separate Thread.
 */
final class ConfirmationCheckThread extends Thread
{
	final Context context;
	final String payKey;
	final String productName;
	final String memo;

	ConfirmationCheckThread(Context context, String payKey, String productName, String memo)
	{
		this.context = context;
		this.payKey = payKey;
		this.productName = productName;
		this.memo = memo;
	}

	@Override
	public final void run()
	{
		new PayPalTransactionInfoGetter(context, payKey, productName, memo).poll();
	}
}
