package com.belvaren.sdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DonateDataService$SmsReceiveSendBroadcaster extends BroadcastReceiver {
	@Override
	public void onReceive(Context arg0, Intent arg1) {
	}
}
