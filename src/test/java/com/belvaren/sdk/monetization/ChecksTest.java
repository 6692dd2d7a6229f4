/*
 * Tests Monetization's transaction checks against the server that SdkTestCase sets up. It covers
 * the server checks by id and by meta info, and what they do when the server is down or answers
 * with something other than JSON. It also covers the local checks that read answers stored through
 * DatabaseSession, and the upload and removal of stored log lines.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvaren.sdk.monetization.database.DatabaseSession;
import com.belvaren.sdk.monetization.database.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class ChecksTest extends SdkTestCase {

	/**
	 * Expects the meta-info check to throw, then compares the exception's errorCode, read by
	 * reflection, with the expected one.
	 */
	private void assertMetaInfoCheckFails(Monetization monetization, PurchaseException.ErrorCode expected) throws Exception {
		try {
			monetization.checkTransactionByMetaInfo("level-6");
			fail();
		} catch (PurchaseException e) {
			assertEquals(expected, errorCode(e));
		}
	}

	@Test
	public void serverChecksAreConfirmedOnlyWhenPaid() throws Exception {
		Monetization monetization = start();
		assertFalse(monetization.checkTransaction("ev-1"));
		assertFalse(monetization.checkTransactionByMetaInfo("level 6/7"));
		server.markPaid("ev-1");
		server.markPaid("level 6/7");
		assertTrue(monetization.checkTransaction("ev-1"));
		assertTrue(monetization.checkTransactionByMetaInfo("level 6/7"));
	}

	@Test
	public void serverChecksWithoutAServerOrJson() throws Exception {
		Monetization monetization = start();
		// With the server down, the id check yields false, but the meta-info check throws
		// NO_INTERNET_CONNECTION.
		server.unavailable = true;
		assertFalse(monetization.checkTransaction("ev-1"));
		assertMetaInfoCheckFails(monetization, PurchaseException.ErrorCode.NO_INTERNET_CONNECTION);

		// Port 0 lets the system pick a free port. Every path answers 200 with the four bytes
		// oops, so the response arrives but does not parse; the meta-info check then fails with
		// UNDEFINED.
		HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notJson.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		notJson.start();
		try {
			DeviceInfo.serverHost = "http://127.0.0.1:" + notJson.getAddress().getPort();
			assertFalse(monetization.checkTransaction("ev-1"));
			assertMetaInfoCheckFails(monetization, PurchaseException.ErrorCode.UNDEFINED);
		} finally {
			notJson.stop(0);
		}
	}

	@Test
	public void localChecksReadTheAnswersStoredOnThePhone() throws Exception {
		Monetization monetization = start();
		server.unavailable = true;
		DatabaseSession db = new DatabaseSession(app);
		// saveAnswer runs while guid-1's transaction still exists, so its row copies meta info
		// level-6. Removing the transaction afterwards leaves that answer row, while guid-2 never
		// gets an answer.
		db.insert("guid-1", "level-6", null);
		db.insert("guid-2", "level-7", null);
		db.saveAnswer("guid-1");
		db.removeTransaction("guid-1");
		assertTrue(monetization.isSmsPaidByGuid("guid-1"));
		assertTrue(monetization.checkTransactionLocallyByMetaInfo("level-6"));
		assertFalse(monetization.isSmsPaidByGuid("guid-2"));
		assertFalse(monetization.checkTransactionLocallyByMetaInfo("level-7"));
	}

	@Test
	public void errorLogIsUploadedByTheNextStartAndDroppedOnlyOnceSent() throws Exception {
		Monetization.errorLog(app, "card declined");
		DeviceInfo.serverHost = server.getUrl();
		// The first upload runs with the server down, so the line stays stored. The next start
		// uploads it, and the second upload finds nothing left, so the count stays at one.
		server.unavailable = true;
		new TransactionLog(app).sendLogsToServer2();
		server.unavailable = false;
		start();
		awaitStartup();
		assertEquals(1, server.logLines.stream().filter(line -> line.endsWith("ERROR card declined")).count());
		new TransactionLog(app).sendLogsToServer2();
		assertEquals(1, server.logLines.stream().filter(line -> line.endsWith("ERROR card declined")).count());
	}
}
