/*
 * Holds one order parsed by PurchaseSecurity.verifyPurchase; notificationId and developerPayload
 * may be null, and orderId is empty when the order has none.
 */
package com.belvaren.sdk.monetization.googleinapp;

public final class PurchaseInfo {
	public PurchaseState purchaseState;
	public String notificationId;
	public String productId;
	public String orderId;
	public long purchaseTime;
	public String developerPayload;

	public PurchaseInfo(PurchaseState purchaseState,
			String notificationId,
			String productId,
			String orderId,
			long purchaseTime,
			String developerPayload) {

		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}
}
