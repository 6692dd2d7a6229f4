package com.belvaren.sdk.monetization.paypal;

import com.paypal.android.MEP.PayPal;

/**
 * Runs PayPal Library initialization and sets global static
 * libraryInitialized to its result.
 * Runs in separate Thread.
 */
final class PayPalInitThread extends Thread
{
	final PayPalManager manager;

	PayPalInitThread(PayPalManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void run()
	{
		synchronized (PayPalManager.initLock)
		{
			if (PayPalManager.libraryInitialized != null)
			{
				return;
			}

			PayPalManager.initInProgress = true;
			try
			{
				PayPal pp = PayPal.getInstance();
				if (pp == null)
				{
					// PayPal environment: 0 in test mode, 1 otherwise
					int server = manager.deviceInfo.isTestMode()
					             ? 0
					             : 1;

					String appID = manager.deviceInfo.getPayPalAppId();

					pp = PayPal.initWithAppID(PayPalManager.appContext, appID, server);
					pp.setLanguage("en_US"); // Sets the language of the lib.
					pp.setFeesPayer(0);
					pp.setShippingEnabled(false);
					pp.setDynamicAmountCalculationEnabled(false);
				}
				PayPalManager.libraryInitialized = PayPal.getInstance().isLibraryInitialized();
			}

			finally
			{
				PayPalManager.initInProgress = false;
			}
		}
	}
}
