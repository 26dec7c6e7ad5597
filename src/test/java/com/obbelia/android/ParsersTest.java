/*
 * Feeds XML strings to OffersParser and PaymentsParser and checks the parsed objects and the
 * ActionException thrown on bad input. The APP template gives one app whose credits attribute is
 * filled in with String.format. parseEvent wraps a set of action elements in one install event
 * next to that app, so a test can vary only the event's actions. OffersParser fills the
 * OffersResponse it was built with, which is read after parse for the error text and the triggers.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OffersResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offers and payments parsers and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	private static InputStream in(String s) {
		// getBytes uses the platform default charset; the test strings are plain ASCII, so the
		// bytes come out the same under common defaults.
		return new ByteArrayInputStream(s.getBytes());
	}

	/**
	 * The title has spaces around it and offersAreParsed expects "Farm", so names are trimmed. The
	 * price comes from credits and the id from price_code, not from the id attribute.
	 */
	private static final String APP = "<app id=\"a1\" price_code=\"P1\" credits=\"%s\"><title> Farm </title><description>Grow</description>"
			+ "<category>games</category><download_url>http://x/farm</download_url><image_url>http://x/farm.png</image_url></app>";

	@Test
	public void offersAreParsed() throws Exception {
		OffersResponse response = new OffersResponse();
		Offer[] offers = new OffersParser(RuntimeEnvironment.getApplication(), response).parse(in("<offers_response><error>none</error>"
				+ "<offers><event type=\"install\" pattern=\"x\"><action type=\"payment\" name=\"p\" status=\"pending\"></action></event>"
				+ "<apps>" + String.format(APP, "50") + "</apps></offers></offers_response>"));
		assertEquals(1, offers.length);
		assertEquals("Farm", offers[0].getName());
		assertEquals(50, offers[0].getPrice());
		assertEquals("P1", offers[0].getId());
		assertEquals("http://x/farm", offers[0].getDownloadUrl());
		assertEquals("none", response.getError());
		assertEquals(1, response.getTriggers().size());
		// There is one trigger for the event, with one reaction for its single payment action.
		assertEquals(1, response.getTriggers().get(0).getReactionCount());
	}

	private static Offer[] parseEvent(OffersResponse response, String actions) throws Exception {
		return new OffersParser(RuntimeEnvironment.getApplication(), response).parse(in("<offers_response><offers><event type=\"install\" pattern=\"x\">"
				+ actions + "</event><apps>" + String.format(APP, "50") + "</apps></offers></offers_response>"));
	}

	@Test
	public void dialogActionThatFailsToParseLeavesTheOffers() throws Exception {
		OffersResponse response = new OffersResponse();
		// The webview holds markup, so the dialog action is dropped and zero reactions remain, yet
		// the one offer is still returned.
		assertEquals(1, parseEvent(response, "<action type=\"ui_dialog\"><webview><b>Pay</b> by phone</webview></action>").length);
		assertEquals(0, response.getTriggers().get(0).getReactionCount());
	}

	@Test
	public void actionAfterADialogActionIsKept() throws Exception {
		OffersResponse response = new OffersResponse();
		assertEquals(1, parseEvent(response, "<action type=\"ui_dialog\"><text>Welcome</text></action>"
				+ "<action type=\"payment\" name=\"p\" status=\"pending\"></action>").length);
		// A text dialog is followed by a payment and both are counted, so the dialog action must
		// not swallow the element after it.
		assertEquals(2, response.getTriggers().get(0).getReactionCount());
	}

	private static void assertParseError(OffersParser parser, String xml) throws Exception {
		try {
			parser.parse(in(xml));
			fail();
		} catch (ActionException e) {
			// Every parse failure here must carry error code -5.
			assertEquals(-5, e.getErrorCode());
		}
	}

	@Test
	public void offerWithoutNumericCreditsFailsTheParse() throws Exception {
		// One parser takes all three failures, so a failed parse must leave it usable for the next
		// call.
		OffersParser parser = new OffersParser(RuntimeEnvironment.getApplication(), new OffersResponse());
		// Credits "many" is not a number. The next app has no credits and no child elements, and
		// the last document closes an apps element that was never opened.
		assertParseError(parser, "<offers_response><offers><apps>" + String.format(APP, "many") + "</apps></offers></offers_response>");
		assertParseError(parser, "<offers_response><offers><apps><app id=\"a\"/></apps></offers></offers_response>");
		assertParseError(parser, "<offers_response><offers></apps></offers_response>");
	}

	@Test
	public void paymentsAreParsedAtAnyDepth() throws Exception {
		// One payment sits inside payments and one directly under the root, so payment elements
		// must be found at any depth and returned in document order.
		List payments = PaymentsParser.parse(in("<r><payments><payment cost=\"0.99\" currency=\"EUR\" service_id=\"s\" status=\"confirmed\""
				+ " payment_code=\"C1\" user_id=\"u\" sku=\"gold\" product_name=\"gold\" timestamp=\"2024-05-01 10:30\"/></payments>"
				+ "<payment status=\"NEW\" product_name=\"lives\" timestamp=\"yesterday\"/></r>"));
		assertEquals(2, payments.size());
		BillingMessage gold = (BillingMessage) payments.get(0);
		// Status confirmed maps to BILLED, and NEW maps to PENDING below.
		assertEquals(Obbelia.MESSAGE_STATUS_BILLED, gold.getStatus());
		assertEquals("C1", gold.getPaymentCode());
		assertEquals("0.99", gold.getAmount());
		// The timestamp is read as yyyy-MM-dd HH:mm in the default time zone, the same way this
		// line builds the expected milliseconds.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-01 10:30").getTime(), gold.getTimestamp());
		BillingMessage lives = (BillingMessage) payments.get(1);
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, lives.getStatus());
		// an unreadable timestamp keeps the time of parsing
		assertTrue(System.currentTimeMillis() - lives.getTimestamp() < 60000);
	}

	@Test
	public void paymentsParseErrorsAreActionExceptions() throws Exception {
		// a payment with no timestamp keeps the current time; a cut document fails
		assertEquals(1, PaymentsParser.parse(in("<payments><payment product_name=\"x\"/></payments>")).size());
		try {
			PaymentsParser.parse(in("<payments><payment"));
			fail();
		} catch (ActionException e) {
			assertEquals(-5, e.getErrorCode());
		}
	}
}
