package com.belvaren.sdk.monetization;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.DefaultValues;

/**
 * Request Bundle:
 *  BILLING_REQUEST: CHECK_BILLING_SUPPORTED
 *  PACKAGE_NAME: the package name of the consumer app
 */
final class CheckBillingSupported extends BillingRequest {

	public CheckBillingSupported(BillingService service) {
		// Not tied to a start of the service, so -1 is used.
		super(service, -1);
	}

	@Override
	protected final long executeRemote() throws RemoteException {
		Log.d("MONETIZATION", "CheckBillingSupported.run");
		Bundle response = BillingService.sendBundle(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
		logResponseCode("checkBillingSupported", response);
		return response.getLong("REQUEST_ID", DefaultValues.defaultRequestId);
	}
}
