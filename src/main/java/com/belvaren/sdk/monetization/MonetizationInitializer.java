/*
 * Prepares the SDK without a purchase listener. After the promotion id check, it overwrites a
 * static PayPalManager that has no listener, and starts StartupTasks and AsyncHttpTaskManager only
 * while startupTasksRun is false.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;

import com.belvaren.sdk.monetization.asynctask.AsyncHttpTaskManager;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.paypal.PayPalManager;

public class MonetizationInitializer {
    static PayPalManager payPalManager;

    public MonetizationInitializer(Context myContext) throws PurchaseException {
        // throws if the promotion id cannot be read
        new DeviceInfo(myContext).getPromotionId();

        payPalManager = new PayPalManager(myContext, null);

        if (!MonetizationConfiguration.startupTasksRun) {
            new StartupTasks(myContext);
            AsyncHttpTaskManager.getInstance(myContext);
        }
    }
}
