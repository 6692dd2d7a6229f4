/*
 * Starts three background threads on construction: transaction restore, tariff and settings sync,
 * and transaction log upload, each reading this object's context. The constructor returns at once
 * without waiting for them.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;

public final class StartupTasks {
    /**
     * Held only while the restore thread is created and started, then released. A constructor
     * running at the same moment that finds it taken skips the restore thread, while the other two
     * threads always start.
     */
    private static Semaphore restoreSemaphore = new Semaphore(1, true);
    Context context;

    public StartupTasks(Context context) {
        this.context = context;

        Log.d("MONETIZATION", "restorePreviousTransactionsOnFirstStartAsync");
        if (restoreSemaphore.tryAcquire()) {
            try {
                Thread restoreThread = new RestoreTransactionsThread(this);
                restoreThread.start();

            } finally {
                restoreSemaphore.release();
            }
        }

        Thread tariffsThread = new TariffSyncThread(this);
        tariffsThread.start();

        Thread transactionLogThread = new TransactionLogThread(this);
        transactionLogThread.start();
    }
}
