/*
 * Checks how stored transactions come back through Monetization's lists. TransactionRecorder
 * writes two SMS transactions and marks one as reported to the app server, and each list must
 * return them newest first, filtered by its flags. Confirming a transaction removes it from both
 * lost lists, and an unknown id returns false. resetAllConfirmations puts every transaction back
 * into both lists.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StoredTransactionsTest extends SdkTestCase {

	/**
	 * Casts each element to TransactionInfo because the SDK returns raw lists; the list order is
	 * kept, so the assertions check ordering too.
	 */
	private static List<String> ids(List transactions) {
		List<String> ids = new ArrayList<String>();
		for (Object info : transactions) {
			ids.add(((TransactionInfo) info).getTransactionId());
		}
		return ids;
	}

	@Test
	public void transactionsComeBackByTheirFlagsAndConfirmationsMoveThem() throws Exception {
		setMetaData(DeviceInfo.SERVER_HOST, server.getUrl());
		Monetization monetization = new Monetization(listener, app);
		awaitStartup();
		TransactionRecorder recorder = new TransactionRecorder(app, PaymentMethod.SMS);
		recorder.saveTransaction("t-1", "meta-1", "Sword", "7132");
		recorder.saveTransaction("t-2", "meta-2", "Shield", "7132");
		// Marking t-2 as reported to the app server takes it out of the lost money-charged list,
		// but it stays among the lost confirmations.
		recorder.setApplicationInformed("t-2", true, false);

		// Newest first: t-2 was saved after t-1.
		assertEquals(List.of("t-2", "t-1"), ids(monetization.getAllTransactions()));
		assertEquals(List.of("t-1"), ids(monetization.getLostMoneyCharged()));
		assertEquals(List.of("t-2", "t-1"), ids(monetization.getLostConfirmations()));

		assertTrue(monetization.confirmTransaction("t-1"));
		assertFalse(monetization.confirmTransaction("unknown"));
		assertEquals(List.of(), ids(monetization.getLostMoneyCharged()));
		assertEquals(List.of("t-2"), ids(monetization.getLostConfirmations()));

		monetization.resetAllConfirmations();
		assertEquals(List.of("t-2", "t-1"), ids(monetization.getLostMoneyCharged()));
		assertEquals(List.of("t-2", "t-1"), ids(monetization.getLostConfirmations()));
	}
}
