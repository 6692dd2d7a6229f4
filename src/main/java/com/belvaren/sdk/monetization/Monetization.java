/*
 * Serves as the app's entry point for payments. Construction builds a DeviceInfo and one manager
 * for each channel (Google in-app billing, PayPal and SMS), each given the same PurchaseListener,
 * and starts StartupTasks whenever MonetizationConfiguration.startupTasksRun is false. Pay calls
 * hand off to the matching manager. Availability checks combine the server-enabled methods stored
 * in the local database with each channel's own check. Tariff and transaction queries open a
 * short-lived DatabaseSession or TransactionStorage on each call, and transaction status can be
 * checked against the server over HTTP or in the local database.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.ServerSettingsManager;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;
import com.belvaren.sdk.monetization.transaction.TransactionRecord;
import com.belvaren.sdk.monetization.transaction.TransactionStorage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Monetization {
    /**
     * Reassigned from DeviceInfo on every construction and shared by all instances through the
     * static getServerHost; it stays null until the first Monetization is built.
     */
    private static String serverHost = null;

    /**
     * Each instance gets its own manager per channel, all bound to the same listener;
     * unregisterListener tears them down.
     */
    InAppBillingManager inAppBillingManager;

    PayPalManager payPalManager;

    SmsPurchaseManager smsPurchaseManager;

    private Context context;

    private DeviceInfo deviceInfo;

    private PurchaseListener listener;

    public Monetization(PurchaseListener listener, Context myContext) throws PurchaseException {
        initialize(listener, myContext);
    }

    public Monetization(String serverHost, PurchaseListener listener, Context myContext) throws PurchaseException {
        // The host goes into DeviceInfo's static field before initialize runs, because initialize
        // creates the DeviceInfo and copies its server host into serverHost.
        DeviceInfo.serverHost = serverHost;

        initialize(listener, myContext);
    }

    private void initialize(PurchaseListener listener, Context myContext) throws PurchaseException {
        this.listener = listener;
        this.context = myContext;
        deviceInfo = new DeviceInfo(context);

        if (inAppBillingManager == null) {
            inAppBillingManager = new InAppBillingManager(myContext, listener);
        }

        payPalManager = new PayPalManager(myContext, listener);
        smsPurchaseManager = new SmsPurchaseManager(myContext, listener);

        serverHost = deviceInfo.getServerHost();

        // StartupTasks starts the background restore, tariff sync and log upload threads;
        // MonetizationInitializer gates them on the same flag.
        if (!MonetizationConfiguration.startupTasksRun) {
            new StartupTasks(context);
        }
    }

    public String zgetInAppBillingManager2() {
        if (context != null) {
            return "aaa";
        } else {
            return "bbb";
        }
    }

    public String ttt2(String s) {
        if (context != null) {
            return "aaa" + s;
        } else {

            return "bbb" + s;
        }
    }

    /**
     * Delegates with a null tariff.
     */
    public String googleAppInPay(String goodId, String metaInfo) throws PurchaseException {
        return googleAppInPay(goodId, null, metaInfo);
    }

    /**
     * Returns "" when requestPurchase reports true and "failed" when it reports false, so callers
     * must compare the string to detect a refused request. When billing is unsupported, it throws
     * PurchaseInvalidBillingMethodException instead.
     */
    public String googleAppInPay(String goodId, String tariff, String metaInfo) throws PurchaseException {
        if (inAppBillingManager.isSupported()) {
            try {
                boolean status = inAppBillingManager.requestPurchase(goodId, tariff, metaInfo);

                if (status) {
                    return "";
                } else {
                    return "failed";
                }
            } catch (NullPointerException e) {
                Log.e("MONETIZATION", "NPE. Perhaps you do not accept license. This is a bug in google market", e);
                TransactionLog.logMessage(context, PaymentMethod.GOOGLE_APP_IN.toString(), null, "user received NPE in requestPurchase for productId=" + goodId + " and metaInfo=" + metaInfo, true);
                PurchaseException exception = new PurchaseException(PurchaseException.ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED, "Perhaps you do not accept licence. This is a bug in google market");
                exception.initCause(e);
                throw exception;
            }
        } else {
            throw new PurchaseInvalidBillingMethodException("Google In-App payment method is not available");
        }
    }

    /**
     * Unregisters the given listener.
     */
    public boolean unregisterListener(PurchaseListener listener) {
        // The listener argument reaches only the SMS manager. In-app billing is disposed and
        // PayPal cancelled whichever listener is passed, and the result is always true.
        smsPurchaseManager.clearListener(listener);

        inAppBillingManager.dispose();

        PayPalManager.requestCancel();

        return true;
    }

    /**
     * Delegates with a null productName and returns whatever SmsPurchaseManager.startPurchase
     * returns.
     */
    public String smsPay(String provider, Integer price, String metaInfo) throws PurchaseException {
        return smsPay(provider, price, null, metaInfo);
    }

    public String smsPay(String provider, Integer price, String productName, String metaInfo) throws PurchaseException {
        return smsPurchaseManager.startPurchase(provider, price, productName, metaInfo);
    }

    /**
     * Finds the nearest available tariff.
     */
    public Tariff findNearestTariff(String tariff, Integer fallbackTariff) {
        // Each database-backed lookup here and below opens its own DatabaseSession and closes it
        // in finally, so the session is released even when the query throws.
        DatabaseSession db = new DatabaseSession(context);

        try {
            return db.findNearestTariff(tariff, fallbackTariff);
        } finally {
            db.close();
        }
    }

    /**
     * Shows if there are any tariffs available
     */
    public boolean hasTariffs() {
        DatabaseSession db = new DatabaseSession(context);

        try {
            return db.hasTariffs();
        } finally {
            db.close();
        }
    }

    public Tariff findNearestTariffWithRate(String currency, Integer amount, Integer minRate, Integer maxRate) {
        DatabaseSession db = new DatabaseSession(context);

        try {
            return db.findNearestTariffWithRate(currency, amount, minRate, maxRate);
        } finally {
            db.close();
        }
    }

    public boolean isPaymentMethodAvailable(PaymentMethod paymentMethod) {
        DatabaseSession db = new DatabaseSession(context);
        ServerSettingsManager serverSettings = new ServerSettingsManager(context);

        // A true "legal_option" server setting makes Google in-app exclusive: for SMS or PayPal
        // this returns false whenever Google in-app is itself available. The recursive call asks
        // about GOOGLE_APP_IN, which skips this block, so it goes only one level deep.
        if (!paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN)) {
            if (serverSettings.getBooleanSetting("legal_option", false) && isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
                return false;
            }
        }

        try {
            if (paymentMethod.equals(PaymentMethod.SMS)) {
                // hasTariffs opens a second DatabaseSession; SMS needs both the server flag and
                // hasTariffs() to be true.
                return isServerMethodEnabled(db, "SMS") && hasTariffs();
            }

            if (paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN)) {
                // All three must hold: the server enables "GOOGLE", the device supports billing,
                // and googleInAppBlocked has not been set.
                return isServerMethodEnabled(db, "GOOGLE") && InAppBillingManager.isBillingSupported(context) && !MonetizationConfiguration.googleInAppBlocked;
            }

            if (paymentMethod.equals(PaymentMethod.PAYPAL)) {
                return isServerMethodEnabled(db, "PAYPAL") && PayPalManager.isPayPalAvailable(context);
            }

            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Reads the method's enabled state from the local database and writes an info line to logcat
     * when it is off, so disabled methods can be traced.
     */
    private static boolean isServerMethodEnabled(DatabaseSession db, String method) {
        boolean result = db.isMethodEnabled(method);
        if (!result) {
            Log.i("MONETIZATION", "payment method '" + method + "' disabled from the server.");
        }
        return result;
    }

    /**
     * Runs isPaymentMethodAvailable once per method, and each run opens its own database session.
     * For example, with legal_option true and Google in-app available, SMS and PayPal both come
     * back false, so the set holds only GOOGLE_APP_IN.
     */
    public Set getAvailablePaymentMethods() {
        Set result = new HashSet();

        if (isPaymentMethodAvailable(PaymentMethod.SMS)) {
            result.add(PaymentMethod.SMS);
        }

        if (isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
            result.add(PaymentMethod.GOOGLE_APP_IN);
        }

        if (isPaymentMethodAvailable(PaymentMethod.PAYPAL)) {
            result.add(PaymentMethod.PAYPAL);
        }

        return result;
    }

    public static String getServerHost() {
        return serverHost;
    }

    /**
     * Payment by Paypal method
     */
    public String payPalPay(int amount, String currency, String productName, String description, String metaInfo) throws PurchaseException {
        // Currency.getInstance throws for a null currency or one the JDK does not know. Any such
        // exception becomes an INVALID_CURRENCY PurchaseException, with the original as its cause,
        // before PayPal is contacted.
        try {
            Currency.getInstance(currency);

        } catch (Exception ex) {
            PurchaseException exception = new PurchaseException(PurchaseException.ErrorCode.INVALID_CURRENCY, "Currency '" + currency + "' is invalid: " + ex.toString());
            exception.initCause(ex);
            throw exception;
        }

        return payPalManager.startPayment(amount, currency, productName, description, metaInfo);
    }

    /**
     * Checks transaction status on server.
     */
    public boolean checkTransaction(String eventId) throws PurchaseException {
        // Builds the status URL from the server host, the event id and the device MNC, MCC and
        // IMEI; eventId is appended as given, without URL encoding.
        String url = this.deviceInfo.getServerHost();

        url += "/api1/billing/get_payment_status";
        url += "?event_id=" + eventId;
        url += "&MNC=" + this.deviceInfo.getMnc();
        url += "&MCC=" + this.deviceInfo.getMcc();
        url += "&imei=" + this.deviceInfo.getImei();

        String res = DeviceInfo.fetchUrl(url);
        String result = "";
        // Any failure here, such as a malformed response or a missing "result" key, is only logged
        // to logcat and leaves result empty, so the method returns false. Callers cannot tell a
        // failed request from an unconfirmed payment.
        try {
            JSONObject jNode = new JSONObject(res);
            result = jNode.getString("result");
        } catch (JSONException e) {
            Log.e("MONETIZATION", "checkTransaction exception: " + e.toString());

        } catch (Exception e) {
            Log.e("MONETIZATION", "checkTransaction exception: " + e.toString());
        }

        // Lowercasing lets a server value such as "Confirmed" match; any other result value gives
        // false.
        return result.toLowerCase().equals("confirmed");
    }

    /**
     * Checks transaction status on server by meta info.
     */
    public boolean checkTransactionByMetaInfo(String metaInfo) throws PurchaseException {
        // Unlike checkTransaction, this encodes metaInfo, adds the Android account, and throws on
        // every failure instead of returning false.
        String url = this.deviceInfo.getServerHost();

        url += "/api1/billing/get_payment_status_by_meta_info";
        url += "?meta_info=" + URLEncoder.encode(metaInfo) ;
        url += "&MNC=" + this.deviceInfo.getMnc();
        url += "&MCC=" + this.deviceInfo.getMcc();
        url += "&android_account=" + this.deviceInfo.getAndroidAccount("");
        url += "&imei=" + this.deviceInfo.getImei();

        String res = DeviceInfo.fetchUrl(url);
        // A null body from fetchUrl counts as no connection and is raised as
        // NO_INTERNET_CONNECTION.
        if (res == null) {
            throw new PurchaseException(PurchaseException.ErrorCode.NO_INTERNET_CONNECTION, "Unable to connect to monetization server to receive transaction information. Meta info: " + metaInfo);
        }

        String result = "";
        // Parse failures are logged to logcat and to the transaction log together with the full
        // URL, then rethrown as UNDEFINED. A false return therefore means the server answered with
        // a result other than confirmed.
        try {
            JSONObject jNode = new JSONObject(res);

            result = jNode.getString("result");
        } catch (JSONException e) {
            Log.e("MONETIZATION", "checkTransaction exception: " + e.toString());
            TransactionLog.logMessage(context, "checkTransactionByMetaInfo JSONException: " + e.toString() + " for url: " + url, true);
            throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, e.toString());
        } catch (Exception e) {
            Log.e("MONETIZATION", "checkTransaction exception: " + e.toString());
            TransactionLog.logMessage(context, "checkTransactionByMetaInfo Exception: " + e.toString() + " for url: " + url, true);
            throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, e.toString());
        }

        return result.toLowerCase().equals("confirmed");
    }

    /**
     * Checks transaction status in the local database.
     */
    public boolean checkTransactionLocallyByMetaInfo(String metaInfo) {
        // Makes no network call; the answer rests only on transactions this device has stored.
        DatabaseSession db = new DatabaseSession(context);

        try {
            return db.hasTransactionWithMetaInfo(metaInfo);
        } finally {
            db.close();
        }
    }

    /**
     * Checks locally whether the payment with the given guid was paid.
     */
    public boolean isSmsPaidByGuid(String guid) {
        DatabaseSession db = new DatabaseSession(context);
        try {
            return db.isPaidByGuid(guid);
        } finally {
            db.close();
        }
    }

    /**
     * Logs error to logcat and to the transaction log
     */
    public static void errorLog(Context context, String message) {
        errorLog(context, message, null);
    }

    /**
     * Logs error to logcat and to the transaction log
     */
    public static void errorLog(Context context, String message, Throwable ex) {
        // The throwable, when given, goes to logcat only; the transaction log receives just the
        // message text.
        if (ex != null) {
            Log.e("MONETIZATION", message, ex);
        } else {
            Log.e("MONETIZATION", message);
        }

        TransactionLog.logMessage(context, message, true);
    }

    /**
     * The three lists differ only in the flags passed to queryTransactions: (true, false) here,
     * (false, true) for lost confirmations and (false, false) for all.
     */
    public List getLostMoneyCharged() {
        return queryTransactions(true, false);
    }

    public List getLostConfirmations() {
        return queryTransactions(false, true);
    }

    public List getAllTransactions() {
        return queryTransactions(false, false);
    }

    /**
     * Asks TransactionStorage for its uninformed records under the two flags and converts each
     * TransactionRecord with getTransactionInfo. An empty storage result gives an empty list.
     */
    private List queryTransactions(boolean finishedWithStatus, boolean finishedWithConfirm) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        List result = new ArrayList();
        List<TransactionRecord> uninformedTransactions = transactionStorage.getUninformedTransactions(finishedWithStatus, finishedWithConfirm);

        for (TransactionRecord record : uninformedTransactions) {
            result.add(record.getTransactionInfo());
        }

        return result;
    }

    /**
     * Looks the record up by transaction id and sets both android-informed flags on its database
     * id; returns false, changing nothing, when no record matches.
     */
    public boolean confirmTransaction(String transactionId) {
        TransactionStorage transactionStorage = new TransactionStorage(context);
        TransactionRecord transaction = transactionStorage.findByTransactionId(transactionId);
        if (transaction != null) {
            transactionStorage.setFlag(transaction.getId(), "android_application_informed_about_money_charged");
            transactionStorage.setFlag(transaction.getId(), "android_application_informed_about_confirmation");

            return true;
        }

        return false;
    }

    public void resetAllConfirmations() {
        TransactionStorage transactionStorage = new TransactionStorage(context);

        transactionStorage.resetAndroidInformedFlags();
    }

    /**
     * Logs info to logcat only
     */
    public static void info(String message) {
        Log.i("MONETIZATION", message);
    }
}
