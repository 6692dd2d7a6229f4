/*
 * Checked error for internal purchase failures, outside the PurchaseException hierarchy; its only
 * constructor takes an ErrorCode with the message.
 */
package com.belvaren.sdk.monetization.exception;

public class PurchaseInternalException extends Exception {

	public static enum ErrorCode {
		UNDEFINED,
		HTTP_REQUEST_ALREADY_EXIST_IN_DB,
	}

	ErrorCode errorCode;

	public PurchaseInternalException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

}
