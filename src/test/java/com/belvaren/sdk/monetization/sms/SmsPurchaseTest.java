/*
 * Tests SMS payments end to end. smsPay sends a paid SMS whose text carries the transaction uuid,
 * and the test plays the carrier by firing the sent and delivery intents and by delivering replies
 * as ordered broadcasts. An "ok <uuid>" reply marks the money charged and is aborted before the
 * inbox, while the confirmation waits for the server. A failed send or cancelled delivery cancels
 * the purchase. ExpiringStatusCache's lifetime decides whether a purchase with no reply is
 * cancelled or reported unconfirmed, and other SMS reach the inbox and change nothing.
 */
package com.belvaren.sdk.monetization.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;

import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.SdkTestCase;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class SmsPurchaseTest extends SdkTestCase {

	private Monetization monetization;
	private String uuid;

	@After
	public void restoreLifetime() {
		// lifetimeSeconds is static and tests shorten it, so it is set back to two minutes (120 s)
		// after each test.
		ExpiringStatusCache.lifetimeSeconds = 2 * 60;
	}

	/** An SMS-DELIVER PDU from 7132 with the text in GSM 7-bit (letters, digits, space, '-'). */
	static byte[] deliverPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x17, 0x23, 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00 });
		// The length written after the fixed header counts characters (7-bit septets), not bytes.
		pdu.write(text.length());
		// Seven bits per character, rounded up to whole bytes: "ok" (2 characters) needs (14+7)/8
		// = 2 bytes.
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int bit = i * 7;
			// Each character starts at bit offset i*7, and the compound |= narrows to byte,
			// dropping bits above 7. For "ok", 'o' fills byte 0 and 'k', at offset 7, puts its
			// lowest bit in byte 0's top bit.
			packed[bit / 8] |= text.charAt(i) << (bit % 8);
			// At offsets 0 and 1 all 7 bits fit in the current byte; at higher offsets the bits
			// above 8 - offset carry into the next byte, so 'k' at offset 7 puts 'k' >> 1 into
			// byte 1.
			if (bit % 8 > 1) {
				packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
			}
		}
		pdu.writeBytes(packed);
		return pdu.toByteArray();
	}

	/**
	 * The carrier's part: delivers an SMS to the phone as an ordered broadcast; true when it
	 * reached the phone's inbox, a receiver below the SDK's, so that the SDK did not abort it.
	 */
	private boolean receiveSms(String text) {
		boolean[] inInbox = new boolean[1];
		IntentFilter inboxFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		inboxFilter.setPriority(-1);
		BroadcastReceiver inbox = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				inInbox[0] = true;
			}
		};
		app.registerReceiver(inbox, inboxFilter);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// "pdus" holds one PDU per message part; a single part is sent here.
		sms.putExtra("pdus", new Object[] { deliverPdu(text) });
		app.sendOrderedBroadcast(sms, null);
		// Idling the main looper runs the ordered broadcast through every receiver before the
		// inbox is unregistered and the result read.
		shadowOf(Looper.getMainLooper()).idle();
		app.unregisterReceiver(inbox);
		return inInbox[0];
	}

	private ShadowSmsManager.TextSmsParams sendSms(String metaInfo) throws Exception {
		monetization = start();
		awaitStartup();
		// smsPay returns the uuid that the SMS text and every event for this purchase carry.
		uuid = monetization.smsPay("MTS", 100, "Sword", metaInfo);
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		// the transaction is stored and its status polled once the sms is sent
		runUntil("sms sent and stored", () -> smsManager.getLastSentTextMessageParams() != null && !monetization.getAllTransactions().isEmpty());
		return smsManager.getLastSentTextMessageParams();
	}

	@Test
	public void paidSmsIsChargedThenConfirmed() throws Exception {
		ShadowSmsManager.TextSmsParams sms = sendSms("level-3");
		assertEquals("7132", sms.getDestinationAddress());
		assertEquals("pay " + uuid + " 250 01 356938035643809 level-3", sms.getText());

		// False: the SDK consumed the reply, so the inbox never saw it.
		assertFalse(receiveSms("ok " + uuid));
		runUntil("money charged", () -> events.contains("SMS MONEY_CHARGED " + uuid));
		assertFalse(events.contains("SMS PURCHASE_CONFIRMED " + uuid));
		server.markPaid(uuid);
		runUntil("confirmation", () -> events.contains("SMS PURCHASE_CONFIRMED " + uuid));

		assertTrue(monetization.isSmsPaidByGuid(uuid));
		TransactionInfo info = (TransactionInfo) monetization.getAllTransactions().get(0);
		assertTrue(info.isMoneyCharged() && info.isMonetizationServerInformed() && info.isApplicationServerInformed());
		assertTrue(info.isAndroidApplicationInformedAboutMoneyCharged() && info.isAndroidApplicationInformedAboutConfirmation());
	}

	@Test
	public void noTariffForThePrice() throws Exception {
		try {
			// No MTS tariff matches a price of 250, so smsPay throws instead of sending.
			start().smsPay("MTS", 250, "Sword", null);
			fail();
		} catch (PurchaseException expected) {
		}
	}

	@Test
	public void failedSendCancels() throws Exception {
		sendSms(null);
		String first = uuid;
		uuid = monetization.smsPay("MTS", 100, "Sword", null);
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		// Waits for the second SMS by its uuid, since the first one's parameters remain the last
		// sent until then.
		runUntil("second sms sent", () -> smsManager.getLastSentTextMessageParams().getText().contains(uuid));
		// Fires the second SMS's sent intent with a generic failure; only that purchase may be
		// cancelled.
		smsManager.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		runUntil("cancel", () -> events.contains("SMS CANCELLED " + uuid));
		assertFalse(events.contains("SMS CANCELLED " + first));
	}

	@Test
	public void cancelledDeliveryCancels() throws Exception {
		// Delivery is reported cancelled before any reply arrives.
		sendSms(null).getDeliveryIntent().send(app, Activity.RESULT_CANCELED, null);
		runUntil("cancel", () -> events.contains("SMS CANCELLED " + uuid));
	}

	@Test
	public void expiryWithoutAnswerOrDeliveryCancels() throws Exception {
		// A lifetime of 0 expires the status at once, with nothing delivered or answered, so the
		// purchase is cancelled.
		ExpiringStatusCache.lifetimeSeconds = 0;
		sendSms(null);
		runUntil("cancel", () -> events.contains("SMS CANCELLED " + uuid));
	}

	@Test
	public void expiryAfterDeliveryWithoutAnswerIsUnconfirmed() throws Exception {
		ExpiringStatusCache.lifetimeSeconds = 2;
		// Delivery succeeded but no reply comes within 2 s, so the purchase is reported
		// unconfirmed rather than cancelled.
		sendSms(null).getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		runUntil("expiry", () -> events.contains("SMS UNABLE_TO_RECEIVE_CONFIRM " + uuid));
		assertFalse(events.contains("SMS CANCELLED " + uuid));
	}

	@Test
	public void expiryAfterAnswerWithoutConfirmationIsUnconfirmed() throws Exception {
		ExpiringStatusCache.lifetimeSeconds = 2;
		sendSms(null);
		receiveSms("ok " + uuid);
		runUntil("expiry", () -> events.contains("SMS UNABLE_TO_RECEIVE_CONFIRM " + uuid));
		// The reply still charged the money first; expiry then reports the missing confirmation.
		assertEquals("SMS MONEY_CHARGED " + uuid, events.get(0));
	}

	@Test
	public void otherSmsChangesNothingAndGoesOn() throws Exception {
		sendSms(null);
		// A reply with a different uuid and an unrelated text both pass through to the inbox.
		assertTrue(receiveSms("ok 00000000-0000-0000-0000-000000000000"));
		assertTrue(receiveSms("hello from the carrier"));
		// Services started by the broadcasts are run so any handling has finished before the test
		// checks that no event was sent.
		runStartedServices();
		assertEquals(0, events.size());
		assertFalse(monetization.isSmsPaidByGuid(uuid));
	}
}
