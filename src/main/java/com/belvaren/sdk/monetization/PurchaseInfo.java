package com.belvaren.sdk.monetization;

import java.io.Serializable;

/**
 * Purchase order info
 *
 */
public final class PurchaseInfo implements Serializable {
	/**
	 * Payment method
	 */
	public PaymentMethod paymentMethod;
	
	/**
	 * Purchase row id
	 */
	public String uuid;
	
	/**
	 * Payment state.
	 */
	public PaymentState paymentState;

    /**
     * Meta info
     */
	public String metaInfo;

    /**
     * Product Name
     */
    public String productName;
}
