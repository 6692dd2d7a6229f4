/*
 * Callback receiving each purchase event's method, state, transaction id and metaInfo.
 */
package com.belvaren.sdk.monetization;

public interface PurchaseListener {
    void onPurchaseEventReceive(PaymentMethod method, PaymentState state, String transactionId, String metaInfo);
}
