/*
 * States a purchase reports to PurchaseListener with each event.
 */
package com.belvaren.sdk.monetization;

public enum PaymentState {
    UNDEFINED,
    MONEY_CHARGED,
    PURCHASE_CONFIRMED,
    UNABLE_TO_RECEIVE_CONFIRM,
    CANCELLED,
    REFUNDED,
    FAILED
}
