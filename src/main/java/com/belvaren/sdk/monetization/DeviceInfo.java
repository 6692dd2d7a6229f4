package com.belvaren.sdk.monetization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

/**
 * The device's identifiers and the application's settings, which the application gives in its
 * manifest meta-data under the names below.
 */
public class DeviceInfo {
    /**
     * Server host given by the application at run time; wins over the manifest's.
     */
    public static String serverHost = null;

    public static final String PROMOTION_ID = "com.belvaren.sdk.monetization.PROMOTION_ID";
    public static final String PAYPAL_APP_ID = "com.belvaren.sdk.monetization.PAYPAL_APP_ID";
    public static final String SERVER_HOST = "com.belvaren.sdk.monetization.SERVER_HOST";

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getServerHost() {
        return serverHost != null ? serverHost : getMetaData(SERVER_HOST);
    }

    public String getMcc() {
        String operator = getTelephonyManager().getNetworkOperator();
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public String getMnc() {
        String operator = getTelephonyManager().getNetworkOperator();
        return operator != null && operator.length() > 3 ? operator.substring(3) : "";
    }

    /**
     * Null when the device does not give it to this application.
     */
    public String getImei() {
        try {
            return getTelephonyManager().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getPhoneNumber() {
        try {
            return getTelephonyManager().getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Name of the device's Google account, or the fallback when there is none.
     */
    public String getAndroidAccount(String fallback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : fallback;
    }

    public String getPromotionId() throws PurchaseConfigurationException {
        String promotionId = getMetaData(PROMOTION_ID);
        if (promotionId == null) {
            throw new PurchaseConfigurationException(PROMOTION_ID + " is not set in the application's manifest");
        }
        return promotionId;
    }

    /**
     * Null when the application's manifest has none.
     */
    public String getPayPalAppId() {
        return getMetaData(PAYPAL_APP_ID);
    }

    public boolean isTestMode() {
        return MonetizationConfiguration.isTestMode();
    }

    public boolean isInternetAvailable() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Reads the url; null when the read fails.
     */
    public static String fetchUrl(String url) throws PurchaseException {
        try {
            return HttpContentReader.readHttpContent(url);
        } catch (PurchaseException e) {
            Log.w("MONETIZATION", "fetchUrl failed for " + url + ": " + e.toString());
            return null;
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A number given in the manifest comes as an Integer, so every value is read through
     * toString.
     */
    private String getMetaData(String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData != null ? metaData.get(name) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
