/*
 * Asks the billing service to confirm notification IDs. executeRemote builds the base request
 * bundle, adds the IDs under NOTIFY_IDS and sends it through BillingService.sendBundle. It logs
 * the response code and returns the response's REQUEST_ID, or DefaultValues.defaultRequestId when
 * the response has none.
 */
package com.belvaren.sdk.monetization;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belvaren.sdk.monetization.googleinapp.DefaultValues;

/**
 * Request Bundle:
 *  BILLING_REQUEST: CONFIRM_NOTIFICATIONS
 *  NOTIFY_IDS: an array of notification IDs.
 *  PACKAGE_NAME: the package name of the consumer app
 */
final class ConfirmNotifications extends BillingRequest {

	/**
	 * Holds the caller's array itself, not a copy, and puts it into the request as it stands when
	 * executeRemote runs.
	 */
	final String[] notifyIds;

	public ConfirmNotifications(BillingService service, int requestCode, String[] notifyIds) {
		super(service, requestCode);
		this.notifyIds = notifyIds;
	}

	@Override
	protected final long executeRemote() throws RemoteException {
		Log.d("MONETIZATION", "ConfirmNotifications.run");
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = BillingService.sendBundle(request);
		logResponseCode("confirmNotifications", response);
		return response.getLong("REQUEST_ID", DefaultValues.defaultRequestId);
	}
}
