package com.belvaren.sdk.monetization;

/**
 * Pending Http call result
 *
 */
final class PendingResult {
	/**
	 * key for url matching
	 */
	public String urlKey = "";
	
	/**
	 * http call result content
	 */
	public String content = "";
}
