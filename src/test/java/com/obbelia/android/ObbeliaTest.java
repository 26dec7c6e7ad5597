/*
 * Tests Obbelia's static calls against a BillingServer that StandIn starts for each test, with the
 * SIM operator set to 262001 before each one. The save helper writes a BillingMessage with a
 * chosen status straight into the database. A test can then set local state there and use
 * server.markBilled to change what the server reports, either by product name or by message id.
 * The SMS tests register a filter for a pending message and feed a PDU from Sms into
 * BillingSMSReceiver, and statusOf reads the stored status back. Each helper closes the
 * DatabaseManager it opened.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.PriceInfo;
import com.obbelia.android.lib.model.SmsFilterConfig;
import com.obbelia.stub.BillingServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The static API of Obbelia against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObbeliaTest {
	private Context context;
	private BillingServer server;
	private ServiceConfig conf;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// StandIn.start sets the obbelia.server property to this server's URL, and tearDown stops
		// it, so every test begins with an empty request log.
		server = StandIn.start();
		conf = ServiceConfig.load();
		StandIn.setOperator(context, "262001");
	}

	@After
	public void tearDown() {
		StandIn.stop(server);
	}

	/** A message for the product saved locally with the status. */
	private BillingMessage save(String product, int status) {
		// The message carries the bundled service id, operator 262001 and the current time, with
		// amount 0.99 in EUR.
		MessageBuilder b = new MessageBuilder(conf.serviceId, "262001", System.currentTimeMillis());
		b.setProduct(product, 1);
		b.setPurchaseDetails("0.99", "EUR", null, null, product);
		BillingMessage m = b.build();
		// The status is set before save so that the stored row carries it.
		m.setStatus(status);
		DatabaseManager dm = DatabaseManager.getInstance(context);
		m.save(dm.getDatabase());
		dm.close();
		return m;
	}

	@Test
	public void localStatusIsTheSavedMessagesStatus() {
		// The query says "Level Pack" while the message is saved as "level pack", so the test
		// expects the lookup to ignore case. It also expects NOT_SENT while nothing is stored.
		assertEquals(Obbelia.MESSAGE_STATUS_NOT_SENT, Obbelia.getLocalNonConsumablePaymentStatus(context, "Level Pack"));
		save("level pack", Obbelia.MESSAGE_STATUS_PENDING);
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, Obbelia.getLocalNonConsumablePaymentStatus(context, "Level Pack"));
	}

	@Test
	public void serverStatusIsUnpaidUntilBilled() {
		// Case is ignored against the server too: the product is billed as "full version" and
		// asked for as "Full Version".
		assertEquals(Obbelia.MESSAGE_STATUS_NOT_SENT, Obbelia.getNonConsumablePaymentStatus(context, "full version"));
		server.markBilled("full version");
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, Obbelia.getNonConsumablePaymentStatus(context, "Full Version"));
		// the restored purchase is kept locally
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, Obbelia.getLocalNonConsumablePaymentStatus(context, "full version"));
	}

	@Test
	public void paymentResponseFollowsTheServer() {
		BillingMessage m = save("vitamins", Obbelia.MESSAGE_STATUS_PENDING);
		PaymentResponse r = Obbelia.getPaymentResponse(context, m.getId());
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, r.getBillingStatus());
		assertEquals("vitamins", r.getProductName());
		// markBilled takes the message id here, so getPaymentResponse is expected to report the
		// server's BILLED and not the stored PENDING.
		server.markBilled(m.getMessageId());
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, Obbelia.getPaymentResponse(context, m.getId()).getBillingStatus());
		try {
			// 999 is an id that no saved message has, so an IllegalArgumentException is required,
			// and reaching fail() ends the test.
			Obbelia.getPaymentResponse(context, 999);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void historyListsSyncedPaymentsButNotFailedOnes() {
		// Three payments are set up: a FAILED local one, a PENDING local one billed on the server
		// by message id, and "full version", which is billed on the server only.
		save("lost", Obbelia.MESSAGE_STATUS_FAILED);
		BillingMessage vitamins = save("vitamins", Obbelia.MESSAGE_STATUS_PENDING);
		server.markBilled("full version");
		server.markBilled(vitamins.getMessageId()); // a message id, not a product
		// The first call's list is discarded and only the second is checked, yet the request log
		// must still begin with a history request.
		Obbelia.getPurchaseHistory(context);
		List history = Obbelia.getPurchaseHistory(context);
		// There are two entries because the FAILED one is left out. Vitamins keeps its local
		// PENDING status despite the server billing it, and full version comes back BILLED.
		assertEquals(2, history.size());
		for (Object o : history) {
			PaymentResponse r = (PaymentResponse) o;
			assertEquals(r.getProductName().equals("vitamins") ? Obbelia.MESSAGE_STATUS_PENDING : Obbelia.MESSAGE_STATUS_BILLED,
					r.getBillingStatus());
			assertTrue(r.getProductName().equals("vitamins") || r.getProductName().equals("full version"));
		}
		assertTrue(server.getRequests().get(0).startsWith("history?"));
	}

	@Test
	public void operatorSupportIsTheServersAnswer() {
		// With operator 262001 from setUp the server answers yes, and 999099 gets no.
		assertTrue(Obbelia.isSupportedOperator(context));
		StandIn.setOperator(context, "999099");
		assertFalse(Obbelia.isSupportedOperator(context));
	}

	@Test
	public void operatorCheckWithAWrongSecretIsRefused() {
		// A wrong secret must give false, and the request log shows the operator query was still
		// sent.
		assertFalse(Obbelia.isSupportedOperator(context, conf.serviceId, "wrong"));
		assertTrue(server.getRequests().get(0).startsWith("operator?"));
	}

	private BillingMessage pendingSmsWithFilter() {
		BillingMessage m = save("vitamins", Obbelia.MESSAGE_STATUS_PENDING);
		SmsFilterConfig f = new SmsFilterConfig(context);
		// The filter is bound to the message id. The tests show that an SMS containing "Thank you"
		// bills the message and one containing "STOP" fails it; the other arguments are left null.
		f.addFilter(m.getId(), "Thank you", null, "STOP", null, null);
		f.save();
		return m;
	}

	private int statusOf(BillingMessage m) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		int s = BillingMessage.findById(dm.getDatabase(), m.getId()).getStatus();
		dm.close();
		return s;
	}

	@Test
	public void smsMatchingAFilterBillsTheMessage() {
		BillingMessage m = pendingSmsWithFilter();
		// Broadcasting is turned on with no permission; smsIsIgnoredWhileBroadcastIsDisabled shows
		// that the receiver ignores SMS while it is off.
		Obbelia.enablePaymentBroadcast(context, null);
		new BillingSMSReceiver().onReceive(context, Sms.received("8844", "Thank you for your purchase"));
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, statusOf(m));
		// A matched filter is removed from the saved config.
		assertEquals(0, new SmsFilterConfig(context).getCount());
		// The first broadcast the application sent carries the new status under
		// RESULT_BILLINGSTATUS; a value of -1 would mean the extra is missing.
		Intent broadcast = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, broadcast.getIntExtra(ObbeliaActivity.RESULT_BILLINGSTATUS, -1));
	}

	@Test
	public void stopTextFailsTheMessage() {
		BillingMessage m = pendingSmsWithFilter();
		// Here broadcasting needs a permission, and the STOP text still reaches the filter.
		Obbelia.enablePaymentBroadcast(context, "com.example.PERMISSION");
		new BillingSMSReceiver().onReceive(context, Sms.received("8844", "Reply STOP to end"));
		assertEquals(Obbelia.MESSAGE_STATUS_FAILED, statusOf(m));
	}

	@Test
	public void smsIsIgnoredWhileBroadcastIsDisabled() {
		BillingMessage m = pendingSmsWithFilter();
		Obbelia.enablePaymentBroadcast(context, null);
		Obbelia.disablePaymentBroadcast(context);
		assertFalse(Obbelia.isPaymentBroadcastEnabled(context));
		new BillingSMSReceiver().onReceive(context, Sms.received("8844", "Thank you for your purchase"));
		// With broadcasting disabled nothing changes: the message stays PENDING and its filter is
		// kept.
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, statusOf(m));
		assertEquals(1, new SmsFilterConfig(context).getCount());
	}

	@Test
	public void statusServiceFollowsPendingMessages() throws Exception {
		BillingMessage m = save("vitamins", Obbelia.MESSAGE_STATUS_PENDING);
		BillingMessage old = save("lives", Obbelia.MESSAGE_STATUS_PENDING);
		// Both pending messages are billed on the server before the service runs. One start of
		// StatusUpdateService is expected to update both and send one broadcast per message.
		server.markBilled(m.getMessageId());
		server.markBilled(old.getMessageId());
		Obbelia.enablePaymentBroadcast(context, null);
		org.robolectric.Robolectric.buildService(StatusUpdateService.class).create().startCommand(0, 1);
		// The updates are awaited with StandIn.waitFor, which idles the main looper between
		// checks, rather than asserted at once.
		StandIn.waitFor(() -> statusOf(m) == Obbelia.MESSAGE_STATUS_BILLED);
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, statusOf(old));
		StandIn.waitFor(() -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 2);
	}

	@Test
	public void loggingIsSwitchedOnAndOff() {
		// DebugLog writes under the tag PaymentsInApp. Exactly one DEBUG entry "visible" and no
		// "hidden" may appear, so the switch must take effect from the next call on.
		Obbelia.setLoggingEnabled(true);
		DebugLog.debug("visible");
		Obbelia.setLoggingEnabled(false);
		DebugLog.debug("hidden");
		int visible = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaymentsInApp")) {
			assertFalse(item.msg.equals("hidden"));
			if (item.msg.equals("visible") && item.type == Log.DEBUG)
				visible++;
		}
		assertEquals(1, visible);
	}
}
