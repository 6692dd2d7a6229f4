/*
 * Checked base error for purchase failures, optionally tagged with an ErrorCode; subclasses and
 * callers that use the message-only constructor leave the code null.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseException extends Exception {

	public static enum ErrorCode {
		UNDEFINED,
		MARKET_LICENSE_IS_NOT_ACCEPTED,
		INVALID_CURRENCY,
		NO_INTERNET_CONNECTION,
		UNREGISTERED_LISTENER,
	}

	/**
	 * Package-private and set only by the two-argument constructor.
	 */
	ErrorCode errorCode;

	public PurchaseException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public PurchaseException(String message) {
		super(message);
	}

}
