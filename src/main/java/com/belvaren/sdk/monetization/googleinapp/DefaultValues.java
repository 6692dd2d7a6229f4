/*
 * Holds -1 as the default request id; the field is static but not final.
 */
package com.belvaren.sdk.monetization.googleinapp;

public final class DefaultValues {
	public static long defaultRequestId = -1L;
}
