/*
 * Order states decoded from ordinals; fromOrdinal maps any out-of-range value, such as 4 or -1, to
 * CANCELED.
 */
package com.belvaren.sdk.monetization.googleinapp;

public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED, USER_CANCELLED;

	public static PurchaseState fromOrdinal(int ordinal) {
		PurchaseState[] states = values();
		if ((ordinal < 0) || (ordinal >= states.length)) {
			return CANCELED;
		}
		return states[ordinal];
	}
}
