/*
 * Background thread that uploads stored transaction logs through TransactionLog.sendLogsToServer2;
 * a failure goes only to logcat, never into the transaction log itself.
 */
package com.belvaren.sdk.monetization;

import android.util.Log;

import com.belvaren.sdk.monetization.database.TransactionLog;

final class TransactionLogThread extends Thread {
    final StartupTasks owner;

    TransactionLogThread(StartupTasks owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            new TransactionLog(owner.context).sendLogsToServer2();
        } catch (Exception e) {
            Log.e("MONETIZATION", "MonetizationInitializer: transactionLog exception: " + e);
        }
    }
}
