/*
 * Keeps boolean flags in the private monetization_settings preferences. Reads fall back to the
 * caller's default, and setSettingEnabled can only write true. updateFromServer fetches a JSON
 * object from the server's get_settings url and writes each of its keys as a boolean in one
 * commit.
 */
package com.belvaren.sdk.monetization.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvaren.sdk.monetization.HttpContentReader;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boolean settings kept on the device: the server's (such as legal_option) and the SDK's own
 * flags.
 */
public final class ServerSettingsManager {
	private final Context context;

	public ServerSettingsManager(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("monetization_settings", Context.MODE_PRIVATE);
	}

	public final boolean getBooleanSetting(String name, boolean defaultValue) {
		return getPreferences().getBoolean(name, defaultValue);
	}

	public final void setSettingEnabled(String name) {
		getPreferences().edit().putBoolean(name, true).commit();
	}

	/**
	 * Stores each setting of the server's JSON object, such as {"legal_option":true}.
	 */
	public final void updateFromServer() throws PurchaseException, JSONException {
		// Throws JSONException when the body is not a JSON object, before any setting is written.
		JSONObject settings = new JSONObject(HttpContentReader.readHttpContent(UpdateTariffs.updateUrl(context, "get_settings")));
		SharedPreferences.Editor editor = getPreferences().edit();
		for (Iterator names = settings.keys(); names.hasNext();) {
			String name = (String) names.next();
			// getBoolean throws on a value that is neither a boolean nor the string true or false.
			// commit comes after the loop, so one bad key means nothing is committed.
			editor.putBoolean(name, settings.getBoolean(name));
		}
		editor.commit();
	}
}
