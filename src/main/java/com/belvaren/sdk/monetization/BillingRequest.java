package com.belvaren.sdk.monetization;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.BillingResponseCode;

/**
 * A class that wraps an in app billing request.
 *
 * Subclasses wrap specific requests and implement the remote call
 * for the request.
 */
abstract class BillingRequest {
    /**
     * Fixed for the life of the request; purchase requests always pass -1.
     */
    private final int requestCode;
    protected long requestId;
    final BillingService service;

	public BillingRequest(BillingService service, int code) {
		this.service = service;
		requestCode = code;
	}
	
    /**
     * Gets the request code of this request.
     * @return the request code for this request
     */
    public final int getRequestCode() {
		return requestCode;
	}	
	
    /**
     * Runs this request. Connects to the Market service if necessary.
     * Adds this request to a queue if the service has to be bound first.
     * @return true if the request was executed or queued; false if the request failed
     */
    public final boolean runRequest() {
        Log.d("MONETIZATION", "BillingRequest.runRequest");
    	// Tries the call at once. Binding is only attempted when no billing service, real or mock,
    	// is available yet.
    	if (executeRequest()) {
            return true;
        }
        // Returning true here means queued, not executed. The request waits in pendingRequests
        // until the service connects.
        if (service.bindToMarketService()) {
            // Add a pending request to run when the service is connected.
            BillingService.pendingRequests.add(this);
            return true;
        }
        Log.w("MONETIZATION", "Unable to connect billing market service");
    	return false;
    }

    /**
     * Run the actual request.
     * @return true if the request was executed successfully
     */
    public final boolean executeRequest() {
        // Either the real or the mock service is enough to send the call.
        if (BillingService.marketBillingService != null || BillingService.mockMarketService != null) {
            try {
                requestId = executeRemote();
                // A negative id is not registered in requestsById, so no later response can be
                // matched to this request, yet the call still counts as executed.
                if (requestId >= 0) {
                    BillingService.requestsById.put(requestId, this);
                }
                return true;
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return false;
    }

	/**
     * Called when the remote billing service crashes unexpectedly.
     * @param e The exception thrown from the server.
     */
    protected void onRemoteException(RemoteException e) {
        Log.w("MONETIZATION", "remote billing service crashed: " + e.toString());
        // Unbinds first, then clears the service references, so the next runRequest rebinds
        // instead of reusing a dead connection.
        service.unbindMarketService();
        
        BillingService.resetMarketService();
    }

    /**
     * Run the request.
     * @return the request ID for this request
     * @throws RemoteException if there is a problem making the request. This
     *     exception is caught in {@link #executeRequest()}.
     */
    protected abstract long executeRemote() throws RemoteException;

    /**
     * Creates a new Bundle for a billing service request. Each request has a String
     * representing the request type. This method adds the common arguments used for
     * each request to the request bundle.
     * @param request the billing request type
     * @return Bundle prefilled with values needed to send the request to the
     *     MarketBillingService.
     */
    protected final Bundle makeRequestBundle(String request) {
        Bundle bundle = new Bundle();
        bundle.putString("BILLING_REQUEST", request);
        bundle.putInt("API_VERSION", 1);
        bundle.putString("PACKAGE_NAME", service.getPackageName());
        return bundle;
    }

    /**
     * Called by a request to log the response code from a request bundle.
     */
    protected static void logResponseCode(String requestType, Bundle response) {
    	// Bundle.getInt returns 0 when RESPONSE_CODE is absent, so a missing code maps to ordinal
    	// 0.
    	BillingResponseCode responseCode = BillingResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE"));
        if ("restoreTransactions".equals(requestType)) {
        	Log.d("MONETIZATION", "logResponseCode: restoreTransactions called");
        }
        Log.i("MONETIZATION", "logResponseCode. " + requestType + " received " + responseCode.toString());
	}
}
