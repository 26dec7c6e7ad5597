/*
 * Pull-parses a status answer into the given message in place, setting fields as their tags are
 * met, and maps status text to numeric status codes. parse stops by throwing at the first error
 * element. Transport errors pass through as they are, and other failures such as malformed XML
 * become an ActionException with code -5.
 */
package com.obbelia.android;

import android.content.Context;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the server's DCB_XML answer into the message:
 * <pre>&lt;response>&lt;status>pending&lt;/status>&lt;user_id>..&lt;/user_id>&lt;payment_code>..&lt;/payment_code>&lt;/response></pre>
 * or &lt;error code="n">text&lt;/error> anywhere, which is thrown as ActionException(false, n, text).
 */
public class ResponseParser {
	private final Context context;
	private final ServiceDetails service;
	private final BillingMessage message;

	public ResponseParser(Context context, ServiceDetails service, BillingMessage message) {
		this.context = context;
		this.service = service;
		this.message = message;
	}

	public void parse(InputStream in) throws IOException {
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser work out the encoding from the document.
			p.setInput(in, null);
			// Tags are matched case-insensitively wherever they appear, so nesting is not checked;
			// if a tag repeats, its last value stays.
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				String tag = p.getName();
				if ("error".equalsIgnoreCase(tag)) {
					// The code attribute falls back to -1 when it is missing or not a number; the
					// element's text becomes the exception message.
					int code = StringUtils.readInt(p, "code", -1);
					throw new ActionException(false, code, p.nextText());
				} else if ("status".equalsIgnoreCase(tag))
					message.setStatus(parseStatus(p.nextText()));
				else if ("user_id".equalsIgnoreCase(tag))
					message.setUserId(p.nextText().trim());
				else if ("payment_code".equalsIgnoreCase(tag))
					message.setPaymentCode(p.nextText().trim());
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(false, -5, "reason: " + e.getMessage());
		}
	}

	/**
	 * A status word or number as Obbelia.MESSAGE_STATUS_*: billed/confirmed 2, pending 1,
	 * failed/cancelled 3, alternative 4; anything else 0 (not sent).
	 */
	public static int parseStatus(String status) {
		if (status == null)
			return Obbelia.MESSAGE_STATUS_NOT_SENT;
		// The English locale keeps lower-casing the same whatever the device language.
		String s = status.trim().toLowerCase(java.util.Locale.ENGLISH);
		if (s.equals("billed") || s.equals("confirmed"))
			return Obbelia.MESSAGE_STATUS_BILLED;
		if (s.equals("pending"))
			return Obbelia.MESSAGE_STATUS_PENDING;
		if (s.equals("failed") || s.equals("cancelled"))
			return Obbelia.MESSAGE_STATUS_FAILED;
		if (s.equals("alternative"))
			return Obbelia.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD;
		// A number from 0 to 4 is taken as the code itself: "2" gives 2, while "7" or "-1" gives
		// 0.
		try {
			int n = Integer.parseInt(s);
			return n >= 0 && n <= 4 ? n : Obbelia.MESSAGE_STATUS_NOT_SENT;
		} catch (NumberFormatException e) {
			return Obbelia.MESSAGE_STATUS_NOT_SENT;
		}
	}
}
