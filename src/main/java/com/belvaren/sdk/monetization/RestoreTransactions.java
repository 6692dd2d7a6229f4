package com.belvaren.sdk.monetization;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.DefaultValues;
import com.belvaren.sdk.monetization.googleinapp.PurchaseSecurity;

/**
 * Request Bundle:
 *  BILLING_REQUEST: RESTORE_TRANSACTIONS
 *  NONCE: a generated nonce
 *  PACKAGE_NAME: the package name of the consumer app
 */
final class RestoreTransactions extends BillingRequest {

	long nonce;

	public RestoreTransactions(BillingService service) {
		// Not tied to a start of the service, so -1 is used.
		super(service, -1);
	}

	@Override
	protected final long executeRemote() throws RemoteException {
		Log.d("MONETIZATION", "RestoreTransactions.run");
		nonce = PurchaseSecurity.generateNonce();
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", nonce);
		Bundle response = BillingService.sendBundle(request);
		logResponseCode("restoreTransactions", response);
		return response.getLong("REQUEST_ID", DefaultValues.defaultRequestId);
	}

	@Override
	protected final void onRemoteException(RemoteException e) {
		super.onRemoteException(e);
		PurchaseSecurity.removeNonce(nonce);
	}
}
