package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public class DonateDataService$SmsSendReceiver extends BroadcastReceiver {
	final DonateDataService service;
	
	PurchaseListener purchaseListener;

	public DonateDataService$SmsSendReceiver(DonateDataService service, PurchaseListener purchaseListener) {
		this.service = service;
		this.purchaseListener = purchaseListener;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		Log.i("MONETIZATION", "SMS onReceive: " + getResultCode());
		String uuid = (String) arg1.getSerializableExtra("sms_uuid");
		boolean smsNotSent = false;
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				smsNotSent = true;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				smsNotSent = true;
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				smsNotSent = true;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				smsNotSent = true;
				break;
			default:
				break;
		}
		if (smsNotSent && DonateDataService.statusTracker.contains(uuid)) {
			Log.d("MONETIZATION","Statuses:  remove status from hash, sms isn't sent");
			service.logger.logMessage(PaymentMethod.SMS.toString(), uuid, "Statuses:  sms isn't sent", false);
			DonateDataService.statusTracker.remove(uuid);
			purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, uuid, null);
		}
	}
}
