/*
 * PurchaseException subtype carrying only a message; its error code stays null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInvalidBillingMethodException extends PurchaseException {

	public PurchaseInvalidBillingMethodException(String message) {
		super(message);
	}

}
