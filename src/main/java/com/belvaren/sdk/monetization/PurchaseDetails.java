package com.belvaren.sdk.monetization;

import java.io.Serializable;

/**
 * Purchase order details
 *
 */
public final class PurchaseDetails implements Serializable {
	/**
	 * Payment method
	 */
	public PaymentMethod paymentMethod;
	
	/**
	 * Row uuid
	 */
	public String uuid;

	/**
	 * Signature
	 */
	public String signature;

	/**
	 * Id of the stored transaction record
	 */
	public Long recordId;
	
	/**
	 * ISO Currency code
	 */
	public String currency;
	
	/**
	 * Payment state.
	 */
	public PaymentState paymentState;
	
	/**
	 * Item id (google purchase id)
	 */
	public String itemId;
	
	/**
	 * Timestamp
	 */
	public long timestamp;
	
	/**
	 * Order id
	 */
	public String orderId;

    /**
     * User-defined meta info
     */
    public String metaInfo;
}
