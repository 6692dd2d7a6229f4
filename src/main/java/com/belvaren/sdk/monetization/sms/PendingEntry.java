package com.belvaren.sdk.monetization.sms;

import java.util.Date;

/**
 * entity class containing information about single sms purchase
 */
final class PendingEntry {

	private boolean active, delivered, answerReceived, httpConfirmed;

	private Date createdAt;
	/**
	 * product name
	 */
	private String productName;

	/**
	 * expiration time
	 */
	private Date expiresAt;

	private Long recordId;

	final ExpiringStatusCache owner;

	public PendingEntry(ExpiringStatusCache owner) {
		super();
		this.owner = owner;
		this.active = false;
		this.delivered = false;
		this.answerReceived = false;
		this.httpConfirmed = false;
	}

	public final boolean isDelivered() {
		return delivered;
	}

	public final void markDelivered() {
		this.delivered = true;
	}

	public final boolean isAnswerReceived() {
		return answerReceived;
	}

	public final void markAnswerReceived() {
		this.answerReceived = true;
	}

	public final boolean isHttpConfirmed() {
		return httpConfirmed;
	}

	public final void markHttpConfirmed() {
		this.httpConfirmed = true;
	}

	/**
	 * @param createdAt
	 *            the createdAt to set
	 */
	public final void setCreatedAt(Date createdAt) {
		if (createdAt != null) {
			this.expiresAt = new Date(createdAt.getTime() + (ExpiringStatusCache.lifetimeSeconds * 1000));
		}
		this.createdAt = createdAt;
	}

	/**
	 * @return the productName
	 */
	public final String getProductName() {
		return productName;
	}

	/**
	 * @param productName
	 *            the productName to set
	 */
	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final Date getExpiresAt() {
		return expiresAt;
	}

	public final void setRecordId(Long recordId) {
		this.recordId = recordId;
	}
}
