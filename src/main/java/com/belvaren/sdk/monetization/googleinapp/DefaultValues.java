package com.belvaren.sdk.monetization.googleinapp;

public final class DefaultValues {
	public static long defaultPurchaseTime = -1L;
}
