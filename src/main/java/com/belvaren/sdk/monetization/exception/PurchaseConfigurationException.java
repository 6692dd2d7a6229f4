/*
 * Checked purchase error for bad setup; it carries only a message, so its error code stays null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseConfigurationException extends PurchaseException {

	public PurchaseConfigurationException(String message) {
		super(message);
	}

}
