/*
 * Tracks request nonces and parses signed purchase data into PurchaseInfo objects. generateNonce
 * records a random nonce and returns it. verifyPurchase accepts data only while its nonce is still
 * recorded, and a successful parse removes it, so a nonce is accepted at most once. The nonce set
 * is static and shared by all callers.
 */
package com.belvaren.sdk.monetization.googleinapp;

import android.text.TextUtils;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseSecurity {
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Raw set of boxed Long values; autoboxing makes contains and remove match by numeric value.
	 */
	private static HashSet nonces = new HashSet();

	public static long generateNonce() {
		long addedNonceId = random.nextLong();
		nonces.add(addedNonceId);
		return addedNonceId;
	}

	public static void removeNonce(long removedNonce) {
		nonces.remove(removedNonce);
	}

	/**
	 * Returns null for null data, malformed JSON, an unknown nonce, or any order lacking
	 * purchaseState, productId, packageName or purchaseTime. Otherwise it returns the PurchaseInfo
	 * list in array order, which is empty when "orders" is absent.
	 */
	public static ArrayList verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Log.e("Security", "data is null");
			return null;
		}
		Log.e("Security", "Security 1");
		TextUtils.isEmpty(signature);
		long nonceInt = 0L;
		int i = 0;
		JSONArray orders = null;

		try {
			JSONObject json = new JSONObject(signedData);

			// A missing nonce reads as 0, which matches only if 0 was generated.
			nonceInt = json.optLong("nonce");
			orders = json.optJSONArray("orders");
			if (orders != null) {
				i = orders.length();
			}
		} catch (JSONException e) {
			return null;
		}

		if (!nonces.contains(nonceInt)) {
			return null;
		}

		ArrayList arrayOfPurchases = new ArrayList();
		try {
			for (int arrayIndex = 0; arrayIndex < i; ++arrayIndex) {
				JSONObject order = orders.getJSONObject(arrayIndex);
				// Out-of-range state ordinals become CANCELED through fromOrdinal.
				PurchaseState state = PurchaseState.fromOrdinal(order.getInt("purchaseState"));

				String productId = order.getString("productId");
				order.getString("packageName");
				long purchaseTimeMillis = order.getLong("purchaseTime");
				String orderId = order.optString("orderId", "");
				String notificationId = null;
				if (order.has("notificationId")) {
					notificationId = order.getString("notificationId");
				}
				String developerPayload = order.optString("developerPayload", null);

				PurchaseInfo purchaseState = new PurchaseInfo(state,
						notificationId,
						productId,
						orderId,
						purchaseTimeMillis,
						developerPayload);

				arrayOfPurchases.add(purchaseState);
			}
		} catch (JSONException e) {
			Log.e("Security", "JSON exception: ", e);
			return null;
		}

		// Removed only after every order has parsed; a failed parse leaves the nonce recorded.
		removeNonce(nonceInt);
		return arrayOfPurchases;
	}
}
