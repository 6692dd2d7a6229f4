/*
 * Holds one stored transaction: a local row id, null until set, and a TransactionInfo created with
 * the record and filled in place.
 */
package com.belvaren.sdk.monetization.transaction;

import com.belvaren.sdk.monetization.TransactionInfo;

public final class TransactionRecord {
		
		private Integer id;
		
		private TransactionInfo transactionInfo = new TransactionInfo();

		public final Integer getId() {
			return this.id;
		}

		public final void setId(Integer id) {
			this.id = id;
		}

		public final TransactionInfo getTransactionInfo() {
			return transactionInfo;
		}
		
}
