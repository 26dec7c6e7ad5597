/*
 * Fetches a carrier-billing service description from a local BillingServer through ServiceFetcher,
 * runs payments through DcbBillingProcessor, and checks the message status, the stored row and the
 * charge request the server saw. Single action XML snippets are also parsed with
 * ServiceFetcher.readAction and executed, and a server error reply is fed to ResponseParser. The
 * listeners write service, failure and completed, which StandIn.waitFor polls, and a fetch must
 * finish before pay because pay takes its ServiceDetails. setUp sets the operator code before each
 * test.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.DcbBillingProcessor;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.PaymentListener;
import com.obbelia.android.lib.model.ServiceDetails;
import com.obbelia.android.lib.model.ServiceFetchListener;
import com.obbelia.android.lib.model.ServiceFetcher;
import com.obbelia.stub.BillingServer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The service fetch and the actions the carrier-billing processor runs, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarrierBillingTest {
	private Context context;
	private BillingServer server;
	private ServiceConfig conf;
	private ServiceDetails service;
	/**
	 * Set by onFetchFailed; after a fetch, either this or service is non-null.
	 */
	private IOException failure;
	private BillingMessage completed;
	/**
	 * Collects dialogs from both the processor's listener and the actions run directly.
	 */
	private final List<DialogWrapper> dialogs = new ArrayList<DialogWrapper>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StandIn.start();
		conf = ServiceConfig.load();
		// The fetch reads this operator code: one test changes it and gets the code back in the
		// error message.
		StandIn.setOperator(context, "310004");
	}

	@After
	public void tearDown() {
		StandIn.stop(server);
	}

	private void fetch(String secret) throws Exception {
		ServiceFetcher fetcher = new ServiceFetcher();
		fetcher.setSku("gold");
		fetcher.setListener(new ServiceFetchListener() {
			public void onServiceReady(ServiceDetails s) {
				service = s;
			}

			public void onFetchFailed(IOException e) {
				failure = e;
			}
		});
		fetcher.fetch(context, conf.serviceId, secret);
		// Returns as soon as either listener has fired, so a failed fetch does not wait for
		// service.
		StandIn.waitFor(() -> service != null || failure != null);
	}

	private int fetchError() throws Exception {
		fetch(conf.appSecret);
		// Assumes the fetch failed with an ActionException; a successful fetch leaves failure null
		// and this throws.
		return ((ActionException) failure).getErrorCode();
	}

	/** Runs the service's actions for its first price; dialogs are answered with the phone number. */
	private BillingMessage pay(ServiceDetails s) throws Exception {
		final DcbBillingProcessor processor = new DcbBillingProcessor();
		processor.init(context, DatabaseManager.getInstance(context));
		processor.setConfig(s);
		processor.setListener(new PaymentListener() {
			// Each dialog is answered by setting msisdn, which the charge request then carries, as
			// the first test checks.
			public void handleResult(DialogWrapper dialog) {
				dialogs.add(dialog);
				processor.setParam("msisdn", "15551234567");
			}

			public void onPaymentComplete(BillingMessage message) {
				completed = message;
			}
		});
		processor.setParam("mcc", "310");
		processor.setParam("mnc", "4");
		MessageBuilder builder = new MessageBuilder(s);
		// Price index 0 is the service's first price, the 0.99 EUR one in the first test.
		builder.setPriceIndex(0);
		builder.setProduct("gold", 0);
		BillingMessage m = builder.build();
		processor.send(m);
		// Waits only for onPaymentComplete; a payment that stays pending also completes, with
		// pending status.
		StandIn.waitFor(() -> completed != null);
		return m;
	}

	private String chargeRequest() {
		// Returns the first charge request the server received, or null if there was none.
		for (String r : server.getRequests())
			if (r.startsWith("dcb/charge?"))
				return r;
		return null;
	}

	@Test
	public void carrierBillingRunsTheServiceActionsAndStaysPending() throws Exception {
		fetch(conf.appSecret);
		assertTrue(service.isCarrierBilling());
		assertEquals("0.99 EUR", service.getPrice(0).getPriceText());
		BillingMessage m = pay(service);
		assertEquals(1, dialogs.size());
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, m.getStatus());
		assertEquals("15551234567", m.getUserId());
		String charge = chargeRequest();
		// The charge must carry the msisdn from the dialog, the mcc set on the processor, and a
		// signature.
		assertTrue(charge, charge.contains("msisdn=15551234567") && charge.contains("mcc=310") && charge.contains("sig="));
		DatabaseManager dm = DatabaseManager.getInstance(context);
		// Re-reads the message from the database, showing the pending status was stored and not
		// only held in memory.
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, BillingMessage.findById(dm.getDatabase(), m.getId()).getStatus());
		dm.close();
	}

	@Test
	public void aChargeTheServerWasToldIsBilledComesBackBilled() throws Exception {
		// Marking the sku before the fetch makes the server report the charge as billed.
		server.markBilled("gold");
		fetch(conf.appSecret);
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, pay(service).getStatus());
	}

	@Test
	public void aWrongSignatureIsRefused() throws Exception {
		fetch("not the secret");
		assertEquals(8, ((ActionException) failure).getErrorCode());
		// a charge signed with another secret fails the message
		service = null;
		failure = null;
		fetch(conf.appSecret);
		Bundle b = service.toBundle();
		// Only the secret inside the data bundle changes, so the service is otherwise the fetched
		// one; the charge is still sent, but the message fails.
		b.getBundle("data").putString("secret", "not the secret");
		assertEquals(Obbelia.MESSAGE_STATUS_FAILED, pay(new ServiceDetails(context, b)).getStatus());
		assertTrue(chargeRequest() != null);
	}

	@Test
	public void unsupportedOperatorGetsTheServersCode() throws Exception {
		StandIn.setOperator(context, "208001");
		assertEquals(5, fetchError());
		assertTrue(((ActionException) failure).getErrorMessage().contains("208001"));
	}

	@Test
	public void deviceStatesFailBeforeAsking() throws Exception {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// The absent SIM fails the fetch before any request is made, so the server's request list
		// stays empty.
		assertEquals(-71, fetchError());
		assertTrue(server.getRequests().isEmpty());
	}

	private void run(String xml, BillingMessage m) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new StringReader(xml));
		// nextTag moves the parser onto the action element, which readAction expects.
		p.nextTag();
		Action a = ServiceFetcher.readAction(context, p);
		// Actions run against the fetched service, so each caller fetches first; any dialog an
		// action shows is added to dialogs.
		a.execute(service, m, new com.obbelia.android.lib.model.DialogListener() {
			public void showDialog(DialogWrapper dialog) {
				dialogs.add(dialog);
			}
		});
	}

	@Test
	public void smsStatusAndDialogActions() throws Exception {
		fetch(conf.appSecret);
		BillingMessage m = new MessageBuilder(service).build();
		// An mo action of name sms sends its content as a text message to its shortcode.
		run("<action type=\"mo\" name=\"sms\" shortcode=\"8844\" content=\"BUY GOLD\"/>", m);
		assertEquals("BUY GOLD", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("8844", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		run("<action type=\"payment\" name=\"p\" status=\"failed\"/>", m);
		assertEquals(Obbelia.MESSAGE_STATUS_FAILED, m.getStatus());
		run("<action type=\"ui_dialog\" name=\"d\"><text>Enter the PIN</text><input label=\"PIN\" param=\"pin\" type=\"2\"/>"
				+ "<checkbox label=\"I agree\" param=\"agree\" expected=\"true\"/><accept_button>Pay</accept_button></action>", m);
		// The dialog keeps its text and accept label, and its input and checkbox become the two
		// fields.
		Bundle dialog = dialogs.get(0).toBundle();
		assertEquals("Enter the PIN", dialog.getString("text"));
		assertEquals("Pay", dialog.getString("accept"));
		assertEquals(2, dialog.getParcelableArrayList("fields").size());
	}

	@Test
	public void serverErrorInTheReplyFailsTheAction() throws Exception {
		// Built without a fetched service, and the parser gets null in its place, so only the
		// reply's error element is exercised.
		BillingMessage m = new MessageBuilder("s", "op", 1).build();
		try {
			new ResponseParser(context, null, m).parse(new java.io.ByteArrayInputStream(
					"<response><error code=\"31\">Blocked</error></response>".getBytes()));
			// Reached only if parse returns normally, so the test passes only when an
			// ActionException carries the reply's code and text.
			throw new AssertionError();
		} catch (ActionException e) {
			assertEquals(31, e.getErrorCode());
			assertEquals("Blocked", e.getErrorMessage());
		}
	}
}
