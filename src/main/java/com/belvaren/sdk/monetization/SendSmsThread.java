/*
 * Sends an SMS purchase and then checks its status on its own thread. If either step throws, the
 * thread logs the error to logcat and to TransactionLog and stops tracking the purchase uuid. It
 * then reports a FAILED SMS PurchaseInfo back to DonateDataService through a CONFIRM_EVENT intent.
 */
package com.belvaren.sdk.monetization;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.database.TransactionLog;

final class SendSmsThread extends Thread {
    private final Object data;
    private final PurchaseListener listener;
	final DonateDataService donateService;

	SendSmsThread(DonateDataService donateService, Object data, PurchaseListener listener) {
        this.donateService = donateService;
		this.data = data;
		this.listener = listener;
	}
	
	@Override
	public final void run() {
		try {
            DonateDataService.sendSms(donateService, data, listener);
            // Runs only when sendSms returned without throwing.
            DonateDataService.checkSmsStatus(donateService, data);
		} catch (Exception e) {
			Log.e("MONETIZATION", "sendAsyncSms exception: " + e.toString());

	        TransactionLog.logMessage(donateService.getApplicationContext(), "sendAsyncSms exception: " + e.toString(), true);

			// The data must be a ContentValues carrying uuid, meta_info and product_name, because
			// the failure report is built from those keys.
			ContentValues smsValues = (ContentValues) data;
			
			String uuid = smsValues.getAsString("uuid");
			String meta_info = smsValues.getAsString("meta_info");
			String product_name = smsValues.getAsString("product_name");
			
			// The uuid stops being tracked before the failure intent is sent.
			DonateDataService.statusTracker.remove(uuid);
			
			PurchaseInfo purchaseInfo = new PurchaseInfo();
			purchaseInfo.paymentMethod = PaymentMethod.SMS;
			purchaseInfo.paymentState = PaymentState.FAILED;
			purchaseInfo.uuid = uuid;
			purchaseInfo.metaInfo = meta_info;
			purchaseInfo.productName = product_name;
			
	        // report the failed result to the service
            Intent loopIntent = new Intent("com.belvaren.sdk.monetization.SMS.CONFIRM_EVENT");
            // Setting the class makes the intent explicit, so it is delivered to DonateDataService
            // and not resolved by action.
            loopIntent.setClass(donateService.getApplicationContext(), DonateDataService.class);
        	// PurchaseInfo is Serializable, which lets it travel as an intent extra.
        	loopIntent.putExtra("info", purchaseInfo);
            donateService.startService(loopIntent);
		} 
	}
}
