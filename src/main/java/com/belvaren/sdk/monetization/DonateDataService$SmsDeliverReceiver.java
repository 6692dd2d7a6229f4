package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DonateDataService$SmsDeliverReceiver extends BroadcastReceiver {
	final DonateDataService service;
	
	PurchaseListener purchaseListener;
	String smsUuid;

	public DonateDataService$SmsDeliverReceiver(DonateDataService service, String smsUuid, PurchaseListener purchaseListener) {
		this.service = service;
		this.purchaseListener = purchaseListener;
		this.smsUuid = smsUuid;
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		Log.i("MONETIZATION", "SMS Deliver onReceive: " + getResultCode());
		String uuid = (String) arg1.getSerializableExtra("sms_uuid");
		service.logger.logMessage(PaymentMethod.SMS.toString(), uuid, " deliver receiver: sms delivered ", false);
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.i("MONETIZATION", "Delivered sms: " + smsUuid);
				Log.d("MONETIZATION","Statuses:  set delivery-yes");
				DonateDataService.statusTracker.markDelivered(uuid);
				
				service.unregisterReceiver(this);
				break;
			case Activity.RESULT_CANCELED:
				Log.d("MONETIZATION","Statuses:  remove status from hash, delivery-no");
				DonateDataService.statusTracker.remove(uuid);
				
				purchaseListener.onPurchaseEventReceive(PaymentMethod.SMS, PaymentState.CANCELLED, uuid, null);
				
				break;
			default:
				break;
		}
	}
}
