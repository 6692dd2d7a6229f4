package com.belvaren.sdk.monetization.sms;

import java.util.Date;
import java.util.HashMap;

public final class ExpiringStatusCache {

	private HashMap entries = new HashMap();

	/**
	 * seconds before expiration.
	 */
	static int lifetimeSeconds = 2 * 60;

	public final synchronized void remove(String uuid) {
		entries.remove(uuid);
	}

	public final synchronized void startTracking(String uuid, String productName) {
		PendingEntry entry = new PendingEntry(this);
		entry.setProductName(productName);
		entry.setCreatedAt(new Date());
		entries.put(uuid, entry);
	}

	public final synchronized boolean contains(String uuid) {
		if (uuid == null)
			return false;
		return entries.containsKey(uuid);
	}

	public final synchronized void markDelivered(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return;
		entry.markDelivered();
		entries.put(uuid, entry);
	}

	public final synchronized void markAnswerReceived(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return;
		entry.markAnswerReceived();
		entries.put(uuid, entry);
	}

	public final synchronized void setRecordId(String uuid, long recordId) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry != null) {
			entry.setRecordId(recordId);
		}
	}

	public final synchronized void markHttpConfirmed(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return;
		entry.markHttpConfirmed();
		entries.put(uuid, entry);
	}

	public final synchronized boolean isDelivered(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return false;
		return entry.isDelivered();
	}

	public final synchronized boolean isAnswerReceived(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return false;
		return entry.isAnswerReceived();
	}

	public final synchronized boolean isHttpConfirmed(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return false;
		return entry.isHttpConfirmed();
	}

	public final synchronized String getProductName(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return null;
		return entry.getProductName();
	}

	public final synchronized Date getExpiresAt(String uuid) {
		PendingEntry entry = (PendingEntry) entries.get(uuid);
		if (entry == null)
			return null;
		return entry.getExpiresAt();
	}

}
