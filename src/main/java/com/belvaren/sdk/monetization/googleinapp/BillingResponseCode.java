/*
 * Billing result codes, passed between components as ordinals, so the declaration order fixes
 * their meaning; fromOrdinal maps any out-of-range ordinal, such as 7 or -1, to RESULT_ERROR.
 */
package com.belvaren.sdk.monetization.googleinapp;

public enum BillingResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	public static BillingResponseCode fromOrdinal(int ordinal) {
		BillingResponseCode[] codes = values();

		if ((ordinal < codes.length) && (ordinal >= 0)) {
			return codes[ordinal];
		}
		return RESULT_ERROR;
	}
};
