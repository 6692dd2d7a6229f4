package com.belvaren.sdk.monetization.database;

import android.content.Context;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.HttpContentReader;
import com.belvaren.sdk.monetization.Tariff;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SMS tariffs of the device's operator as the server gives them.
 */
public final class UpdateTariffs {
	/**
	 * Stored tariffs older than this are fetched again.
	 */
	public static long maxTariffAge = 24 * 60 * 60 * 1000L;

	private final Context context;

	public UpdateTariffs(Context context) {
		this.context = context;
	}

	/**
	 * A url of the server's update api, with the device's parameters.
	 */
	static String updateUrl(Context context, String name) throws PurchaseConfigurationException {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		return deviceInfo.getServerHost() + "/api1/update/" + name + "?MNC=" + deviceInfo.getMnc() + "&MCC=" + deviceInfo.getMcc()
				+ "&imei=" + deviceInfo.getImei() + "&promotion=" + deviceInfo.getPromotionId();
	}

	/**
	 * True when no tariffs are stored, or the stored ones are old or of another operator.
	 */
	public final boolean needsUpdate() {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		return !new DatabaseSession(context).hasTariffsSince(deviceInfo.getMcc(), deviceInfo.getMnc(),
				System.currentTimeMillis() - maxTariffAge);
	}

	/**
	 * Replaces the stored tariffs with the server's JSON array, whose objects hold currency,
	 * amount, service_number, prefix, original_currency and amount_in_original_currency.
	 */
	public final void update() throws PurchaseException, JSONException {
		JSONArray json = new JSONArray(HttpContentReader.readHttpContent(updateUrl(context, "get_tariffs")));
		List<Tariff> tariffs = new ArrayList<Tariff>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.getJSONObject(i);
			Tariff tariff = new Tariff(item.getString("currency"), item.getInt("amount"), item.getString("service_number"), item.getString("prefix"));
			tariff.setOriginalCurrency(item.optString("original_currency", tariff.getCurrency()));
			tariff.setAmountInOriginalCurrency(item.optInt("amount_in_original_currency", tariff.getAmount()));
			tariffs.add(tariff);
		}
		DeviceInfo deviceInfo = new DeviceInfo(context);
		synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
			new DatabaseSession(context).replaceTariffs(tariffs, deviceInfo.getMcc(), deviceInfo.getMnc());
		}
	}
}
