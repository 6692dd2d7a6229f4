/*
 * Records transactions for one payment method, fixed at construction, in TransactionStorage and
 * updates their flags. Methods that take a transaction id first look the record up with
 * findByTransactionId and then act on its database id; the ById variants skip the lookup. A
 * missing record or a null id is reported through Monetization.errorLog and never thrown, so
 * callers get no signal of the failure. Each call opens a fresh TransactionStorage.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.transaction.TransactionRecord;
import com.belvaren.sdk.monetization.transaction.TransactionStorage;

public final class TransactionRecorder {
    private Context context;
    private PaymentMethod paymentMethod;

    public TransactionRecorder(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Sets a flag that application informed about money charged or transaction confirmation
     */
    public final void setApplicationInformed(String transactionId, boolean androidApplicationInformedAboutMoneyCharged, boolean androidApplicationInformedAboutConfirmation) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        TransactionRecord record = transactionStorage.findByTransactionId(transactionId);

        if (record != null) {
            // Both booleans pass unchanged to markAndroidInformed for the record that was found.
            transactionStorage.markAndroidInformed(record.getId(), androidApplicationInformedAboutMoneyCharged, androidApplicationInformedAboutConfirmation);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed for " + paymentMethod + ": record with transactionId " + transactionId + " not found");
        }
    }

    /**
     * Passes false for money charged and true for confirmation, so only the confirmation flag is
     * requested here.
     */
    public final void setApplicationInformedById(Integer id) {
        TransactionStorage transactionStorage = new TransactionStorage(context);

        if (id != null) {
            transactionStorage.markAndroidInformed(id, false, true);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed: record with id " + id + " not found");

        }
    }

    public final void setMoneyCharged(String transactionId) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        TransactionRecord transaction = transactionStorage.findByTransactionId(transactionId);

        if (transaction != null) {
            transactionStorage.markMoneyCharged(transaction.getId());
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setMoneyCharged for " + paymentMethod + ": record with transactionId " + transactionId + " not found");

        }

    }

    /**
     * The order id is looked up as a transaction id, so it must equal the transactionId stored by
     * saveTransaction.
     */
    public final void setServerInformed(String orderId, boolean forceServerInformed) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        TransactionRecord record = transactionStorage.findByTransactionId(orderId);

        if (record != null) {
            setServerInformedById(record.getId(), forceServerInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with order id " + orderId + " not found");
        }
    }

    public final void setServerInformedById(Integer id, boolean forceServerInformed) {
        TransactionStorage transactionStorage = new TransactionStorage(context);

        // For a non-null id, the monetization server flag is always set, and the application
        // server flag only when forceServerInformed is true. For example, setServerInformedById(5,
        // false) marks record 5's monetization server flag and leaves its application server flag
        // as it was.
        if (id != null) {
            transactionStorage.markMonetizationServerInformed(id);

            if (forceServerInformed) {
                transactionStorage.markApplicationServerInformed(id);
            }
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with id " + id + " not found");
        }
    }

    public final Long saveTransaction(String transactionId, String metaInfo, String productName, String phone) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        // The row is inserted with its three boolean flags false and a null final argument, before
        // the tariff step. If saveTariffForTransaction throws, the session is closed, the
        // exception propagates and the inserted row remains.
        Long id = transactionStorage.insertTransaction(paymentMethod, transactionId, productName, metaInfo, false, false, false, null);
        Log.d("MONETIZATION", "saveTransactionToDatabase for " + transactionId);

        DatabaseSession db = new DatabaseSession(context);

        try {
            // The tariff is saved with an empty first argument plus metaInfo and phone, and the
            // log line labels the phone value as the tariff.
            db.saveTariffForTransaction("", metaInfo, phone);
            TransactionLog.logMessage(context,  paymentMethod, "", paymentMethod + " transaction inserted to database with tariff=" + phone + ", transactionId=" + transactionId + " and metainfo=" + metaInfo, false);
        } finally {
            db.close();
        }

        return id;
    }
}
