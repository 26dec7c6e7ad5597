/*
 * Turns a payments XML document into a list of BillingMessage objects, one per payment element, in
 * document order. parse sets up the pull parser. It rethrows IOException unchanged and turns any
 * other failure into ActionException code -5. parsePayments reads each payment's attributes,
 * builds the message through MessageBuilder, then sets the payment code and status on the built
 * object.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PaymentsParser {
	public static List parse(InputStream in) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);

			List resp = parsePayments(parser);

			return resp;
		} catch(Exception e) {
			if(e instanceof IOException)
				throw (IOException) e;
			throw new ActionException(false, -5, "reason: " + e.getMessage());
		}
	}

	private static List parsePayments(XmlPullParser parser) throws IOException, XmlPullParserException {
		DebugLog.debug("readDocument");
		int event;
		List res = new ArrayList();

		// A new formatter per call, since SimpleDateFormat keeps parse state. No time zone is set,
		// so timestamps are read in the device's default zone, and lenient parsing lets
		// out-of-range fields roll over.
		SimpleDateFormat parser_ = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		// Other elements are not skipped, so payment elements nested at any depth are found; a
		// payment's own children are never read.
		for(event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				if(parser.getName().equalsIgnoreCase("payment")) {

					String cost = parser.getAttributeValue(null, "cost");
					String currency = parser.getAttributeValue(null, "currency");
					String credit_name = parser.getAttributeValue(null, "credit_name");
					String credit_amount = parser.getAttributeValue(null, "credit_amount");
					String service_id = parser.getAttributeValue(null, "service_id");
					// 2 for confirmed payments, 1 otherwise
					int status = "CONFIRMED".equalsIgnoreCase(parser.getAttributeValue(null, "status")) ? 2 : 1;
					String payment_code = parser.getAttributeValue(null, "payment_code");
					String user_id = parser.getAttributeValue(null, "user_id");

					String product_id = parser.getAttributeValue(null, "sku");
					String product_name = parser.getAttributeValue(null, "product_name");

					// If the timestamp is missing or fails to parse, the payment keeps the current time.
					String timestamp = parser.getAttributeValue(null, "timestamp");
					Date date = new Date();
					try
					{
						if(timestamp != null)
							date = parser_.parse(timestamp);
					}
					catch(ParseException e)
					{
						String dateMessage = "Can't parse date: " + timestamp;
					}


					// The builder gets the service id, the fixed text "unknown" and the payment
					// time in milliseconds. Cost, credit amount and all other values stay as the
					// raw attribute strings and may be null.
					com.obbelia.android.lib.model.MessageBuilder info = new com.obbelia.android.lib.model.MessageBuilder(service_id, "unknown", date.getTime());

					info.setPurchaseDetails(cost, currency, credit_amount, credit_name, product_id);
					info.setProduct(product_name, 0);
					info.setUserId(user_id);

					com.obbelia.android.lib.model.BillingMessage payment = info.build();
					payment.setPaymentCode(payment_code);
					payment.setStatus(status);
					res.add(payment);
				}
			}
		}
		return res;
	}
}
