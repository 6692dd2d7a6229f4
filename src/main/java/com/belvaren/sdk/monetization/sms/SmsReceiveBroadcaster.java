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

public class SmsReceiveBroadcaster extends BroadcastReceiver {

    public static String injectedBody = null;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        TransactionLog transactionLog = new TransactionLog(ctx);

        if (intent == null) {
            Log.d("MONETIZATION", "SmsReceiveBroadcaster: INTENT is null ");
            transactionLog.logMessage(PaymentMethod.SMS.toString(), "", "receiver broadcaster  INTENT is null ", true);
            return;
        }
        if (ctx == null) {
            Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: CONTEXT  is null ");
            transactionLog.logMessage(PaymentMethod.SMS.toString(), "", "receiver broadcaster CONTEXT is null ", true);
            return;
        }

        if (intent.getAction() == null) {
            Log.d("MONETIZATION", "SmsReceiveStandartBroadcaster: INTENT.ACTION  is null ");
            transactionLog.logMessage(PaymentMethod.SMS.toString(), "", "receiver broadcaster  INTENT.ACTION is null ", true);
            return;
        }


        Bundle b = intent.getExtras();
        String tx = "";
        Log.d("MONETIZATION", "SmsReceiveBroadcaster: sms received (x)");

        if (b != null) {
            if (injectedBody == null) {

                SmsMessage[] msgs;
                Object[] pdus;
                pdus = (Object[]) b.get("pdus");
                msgs = new SmsMessage[pdus.length];

                try {
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        if (msgs[i] == null) {
                            Log.w("MONETIZATION", "onReceive: msgs[i] is null");
                            TransactionLog.logMessage(ctx, PaymentMethod.SMS, null, "onReceive: msgs[i] is null", true);
                            continue;
                        } else {
                            if (msgs[i].getMessageBody() == null) {
                                Log.w("MONETIZATION", "onReceive: msgs[i] is null");
                                TransactionLog.logMessage(ctx, PaymentMethod.SMS, null, "onReceive: msgs[i].getMessageBody() is null", true);
                                continue;
                            } else
                                tx = tx + msgs[i].getMessageBody();
                        }

                    }
                } catch (Exception e) {
                    Log.e("MONETIZATION", "SmsReceiveBroadcaster.onReceive exception " + e.toString(), e);
                    TransactionLog.logMessage(ctx, "SmsReceiveBroadcaster.onReceive exception " + e.toString(), true);
                    return;
                }

            } else {
                tx = SmsReceiveBroadcaster.injectedBody;
            }

            if (DonateDataService.hasSmsStatus(ctx, tx)) {
                transactionLog.logMessage(PaymentMethod.SMS.toString(), "", "sms receiver broadcaster (1235): any answer sms is obtained: " + tx, false);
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
                        TransactionLog.logMessage(ctx, PaymentMethod.SMS.toString(), key, "sms receiver broadcaster (1235):  answer sms is obtained: " + tx, false);
                    db.saveAnswer(key);

                } finally {
                    db.close();
                }
                Log.d("MONETIZATION", "SmsReceiveBroadcaster: save transaction ");
                TransactionLog.logMessage(ctx, PaymentMethod.SMS.toString(), "", "sms aborted (1235):  " + tx, false);

                if (DonateDataService.statusTracker.contains(key)) {
                    this.abortBroadcast();
                }

            }

        }


    }

}
