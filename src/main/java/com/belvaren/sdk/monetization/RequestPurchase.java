/*
 * Sends a REQUEST_PURCHASE bundle through BillingService, hands the returned purchase
 * PendingIntent to the registered observer, and returns the request id from the response so
 * BillingRequest.executeRequest can record this request.
 */
package com.belvaren.sdk.monetization;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.DefaultValues;

final class RequestPurchase extends BillingRequest {

    public final String itemId;
    public final String developerPayload;
    
	public RequestPurchase(BillingService service, String _itemId, String _developerPayload) {
		// The request code is fixed at -1 for every purchase request, and getRequestCode returns
		// that value.
		super(service, -1);
        itemId = _itemId;
        developerPayload = _developerPayload;
	}

	@Override
	protected final long executeRemote() throws RemoteException {
		Log.d("MONETIZATION", "RequestPurchase.run");
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", itemId);
        // The developer payload is optional
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        Bundle response = BillingService.sendBundle(request);
        PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
        // With no intent, the REQUEST_ID in the response is never read; executeRequest stores a
        // request in requestsById only when the returned id is >= 0.
        if (pendingIntent == null) {
            Log.e("MONETIZATION", "Error with requestPurchase: pendingIntent is null");
            return DefaultValues.defaultRequestId;
        } else {
        	// With no observer registered, the intent is dropped, but the response's request id is
        	// still returned.
        	if (BillingService.purchaseObserver != null) {
            	BillingService.purchaseObserver.onBuyPageIntent(pendingIntent);
            }
        }
		return response.getLong("REQUEST_ID", DefaultValues.defaultRequestId);
	}
}
