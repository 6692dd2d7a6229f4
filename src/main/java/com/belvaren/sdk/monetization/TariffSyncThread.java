/*
 * Runs the startup sync on a background thread. It first asks an InAppBillingManager with no
 * listener to restore pending transactions. Then, only when UpdateTariffs reports that an update
 * is needed, it refreshes the tariffs, replaces the stored list of server-enabled payment methods,
 * and afterwards refreshes server settings through ServerSettingsManager. Each failure is logged
 * rather than thrown. The settings refresh depends only on needsUpdate having been true, not on
 * the payment-method step succeeding.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.ServerSettingsManager;
import com.belvaren.sdk.monetization.database.UpdateTariffs;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;

import org.json.JSONArray;
import org.json.JSONException;

final class TariffSyncThread extends Thread {
    final StartupTasks owner;

    TariffSyncThread(StartupTasks owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Set as soon as an update is found, before any step that can fail, so settings are still
        // refreshed when a later step breaks out or throws.
        boolean forceUpdateSettings = false;
        tariffUpdate:
        {
            try {
                // A PurchaseException from restoring pending transactions is only logged, so
                // tariff sync still runs; any other exception reaches the outer catch and skips
                // the whole tariff block.
                try {
                    Log.i("MONETIZATION", "Requesting restore transations");
                    InAppBillingManager inAppBillingManager = new InAppBillingManager(owner.context, null);
                    inAppBillingManager.restorePendingTransactions();
                } catch (PurchaseException e) {
                    Log.e("MONETIZATION", "requestPendingTransactions error", e);
                }

                UpdateTariffs updateTariffs = new UpdateTariffs(owner.context);

                boolean needsUpdate = updateTariffs.needsUpdate();

                if (needsUpdate) {
                    forceUpdateSettings = true;

                    updateTariffs.update();

                    // update the payment methods enabled on the server
                    Context context = owner.context;
                    DeviceInfo deviceInfo = new DeviceInfo(context);
                    String url = deviceInfo.getServerHost() + "/api1/update/get_available_payment_methods?";
                    url += "MNC=" + deviceInfo.getMnc();
                    url += "&MCC=" + deviceInfo.getMcc();
                    url += "&imei=" + deviceInfo.getImei();
                    try {
                        url += "&promotion=" + deviceInfo.getPromotionId();
                    } catch (PurchaseConfigurationException e) {
                        Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
                        // Leaving the labelled block skips the payment-method refresh but not the
                        // settings refresh below, because forceUpdateSettings is already true; the
                        // stored payment methods stay as they were. The same holds when fetchUrl
                        // fails.
                        break tariffUpdate;
                    }

                    String response;
                    try {
                        response = DeviceInfo.fetchUrl(url);
                    } catch (PurchaseException e) {
                        Log.e("MONETIZATION", "updatePaymentMethods, unable to receive http result: " + e.toString());
                        break tariffUpdate;
                    }

                    // The lock is an interned string literal, so any code synchronizing on the
                    // same literal runs one at a time with this clear-and-refill.
                    synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
                        DatabaseSession db = new DatabaseSession(context);
                        try {
                            // The response is parsed before clearPaymentMethods, so a malformed
                            // body leaves the old list intact. A non-string element (its
                            // ClassCastException is caught below) or a failing insert stops the
                            // loop after the clear and leaves a partial list.
                            JSONArray methods = new JSONArray(response);
                            db.clearPaymentMethods();
                            for (int i = 0; i < methods.length(); i++) {
                                db.addPaymentMethod((String) methods.get(i));
                            }
                        } catch (JSONException e) {
                            Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + e.toString());
                        } catch (Exception e) {
                            Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + e.toString());
                        } finally {
                            db.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches anything else thrown by the restore, the tariff update or the URL
                // building; forceUpdateSettings keeps whatever value it had reached.
                Monetization.errorLog(owner.context,  "syncronizeTariffsAndSettings.updateTariffs exception: " + e.toString(), e);
            }
        }

        if (forceUpdateSettings) {
            try {
                ServerSettingsManager manager = new ServerSettingsManager(owner.context);
                manager.updateFromServer();

            } catch (Exception e) {
                Monetization.errorLog(owner.context,  "ServerSettingsManager.updateSettingsFromServer exception: " + e.toString(), e);
            }
        }
    }
}
