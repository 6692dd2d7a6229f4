package com.belvaren.sdk.monetization.util;

import android.util.Base64;

/**
 * Base64 for values put into URL query strings and paths: the URL-safe alphabet, on one line.
 */
public final class Base64Encoder {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
