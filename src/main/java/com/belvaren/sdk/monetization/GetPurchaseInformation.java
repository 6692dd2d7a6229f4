package com.belvaren.sdk.monetization;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.DefaultValues;
import com.belvaren.sdk.monetization.googleinapp.PurchaseSecurity;

/**
 * Request Bundle:
 *  BILLING_REQUEST: GET_PURCHASE_INFORMATION
 *  NONCE: a generated nonce
 *  NOTIFY_IDS: an array of notification IDs.
 *  PACKAGE_NAME: the package name of the consumer app
 */
final class GetPurchaseInformation extends BillingRequest {

    final String[] notifyIds;
    long nonce;
    
    public GetPurchaseInformation(BillingService service, int requestCode, String[] notifyIds) {
		super(service, requestCode);
		this.notifyIds = notifyIds;
	}

	@Override
	protected final long executeRemote() throws RemoteException {
		Log.d("MONETIZATION", "GetPurchaseInformation.run");
        // Kept in a field so onRemoteException can drop this exact nonce if the call fails.
        nonce = PurchaseSecurity.generateNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.sendBundle(request);
        logResponseCode("getPurchaseInformation", response);
		// Without REQUEST_ID the fallback value is returned. executeRequest registers the request
		// only if it is >= 0.
		return response.getLong("REQUEST_ID", DefaultValues.defaultRequestId);
	}
	
	@Override
	protected final void onRemoteException(RemoteException e) {
		// Base handling, unbind and reset, runs before the nonce is forgotten.
		super.onRemoteException(e);
        // Forget the nonce of the failed request.
		PurchaseSecurity.removeNonce(nonce);
	}
}
