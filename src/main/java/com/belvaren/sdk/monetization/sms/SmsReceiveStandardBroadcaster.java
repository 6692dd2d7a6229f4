package com.belvaren.sdk.monetization.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateDataService;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.TransactionLog;

public class SmsReceiveStandardBroadcaster extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		TransactionLog transactionLog = new TransactionLog(ctx);

		if (intent == null) {
			Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: INTENT is null ");
			transactionLog.logMessage(PaymentMethod.SMS.toString(), "",
					"receiver broadcaster (standart) INTENT is null ", true);
			return;
		}
		if (ctx == null) {
			Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: CONTEXT  is null ");
			transactionLog.logMessage(PaymentMethod.SMS.toString(), "",
					"receiver broadcaster (standart) CONTEXT is null ", true);
			return;
		}

		if (intent.getAction() == null) {
			Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: INTENT.ACTION  is null ");
			transactionLog.logMessage(PaymentMethod.SMS.toString(), "",
					"receiver broadcaster (standart) INTENT.ACTION is null ", true);
			return;
		}

		try {
			String tx = "";

			Bundle b = intent.getExtras();

			Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: sms received ");

			if (b == null)
				return;

			SmsMessage[] msgs;
			Object[] pdus;

			try {
				pdus = (Object[]) b.get("pdus");
				msgs = new SmsMessage[pdus.length];

				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					tx = tx + msgs[i].getMessageBody();
				}
			} catch (Exception e) {
				Log.e("MONETIZATION", "SmsReceiveStandardBroadcaster.onReceive exception " + e.toString());
				TransactionLog.logMessage(ctx,
						"SmsReceiveStandardBroadcaster.onReceive exception " + e.toString(), true);
				return;
			}

			if ("testXXX".equals(tx)) {
				Log.d("MONETIZATION", "SmsReceiveBroadcaster: testXXX");
				TransactionLog.logMessage(ctx, PaymentMethod.SMS.toString(), "",
						"sms aborted (standard):  " + tx, false);
				this.abortBroadcast();
			} else if (DonateDataService.hasSmsStatus(ctx, tx)) {
				transactionLog.logMessage(PaymentMethod.SMS.toString(), "",
						"any sms receiver broadcaster (standard):  answer sms is obtained: " + tx, false);
				Intent onClientMessage = new Intent("com.belvaren.sdk.monetization.SMS.ANSWER");
				onClientMessage.setClass(ctx, DonateDataService.class);
				onClientMessage.putExtra("message", tx);
				ctx.startService(onClientMessage);//Start background process

				DatabaseSession db = new DatabaseSession(ctx);
				String key = null;
				try {
					String[] split = tx.split(" ");
					if (split.length == 2)
						key = split[1];
					if (split.length >= 3)
						key = split[1];
					if (key != null)
						transactionLog.logMessage(PaymentMethod.SMS.toString(), key, "sms receiver broadcaster (standard):  answer sms is obtained: " + tx, false);
					db.saveAnswer(key);
				} finally {
					db.close();
				}

				Log.d("MONETIZATION", "SmsReceiveBroadcaster: save transaction ");
				TransactionLog.logMessage(ctx, PaymentMethod.SMS.toString(), "", "sms aborted (standard):  " + tx, false);
				this.abortBroadcast();
			}
		} catch (Exception e) {
			Log.w("MONETIZATION", "SmsReceiveStandardBroadcaster.onReceive", e);
		}
	}
}
