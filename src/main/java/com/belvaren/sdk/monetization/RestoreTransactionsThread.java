/*
 * Background thread that restores transactions from the server through TransactionRestorer, using
 * its StartupTasks owner's context. Any exception is recorded through Monetization.errorLog
 * instead of escaping the thread.
 */
package com.belvaren.sdk.monetization;

import com.belvaren.sdk.monetization.transaction.TransactionRestorer;

final class RestoreTransactionsThread extends Thread {
    final StartupTasks owner;

    RestoreTransactionsThread(StartupTasks owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            new TransactionRestorer(owner.context).restoreTransactionsFromServer();
        } catch (Exception e) {
            Monetization.errorLog(owner.context,  "restorePreviousTransactionsOnFirstStartAsync exception", e);
        }
    }
}
