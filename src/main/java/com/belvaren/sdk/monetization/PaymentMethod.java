/*
 * The three payment channels whose availability and purchases Monetization handles.
 */
package com.belvaren.sdk.monetization;

public enum PaymentMethod {
    SMS,
    GOOGLE_APP_IN,
    PAYPAL
}
