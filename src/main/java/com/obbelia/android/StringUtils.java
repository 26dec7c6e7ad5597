/*
 * Helpers shared by the server actions: request signing, name normalizing, reading XML attributes,
 * skipping elements, and sending a text message. signedUri builds the queries that MessageFetcher,
 * MessageUpdater and PurchaseHistorySync send, and hash computes its sig value.
 */
package com.obbelia.android;

import android.app.PendingIntent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StringUtils {
	private StringUtils() {
	}

	/** Lower-case hex MD5 of the UTF-8 bytes: the request signature. */
	public static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these checked exceptions are
			// rethrown as unchecked errors.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Trimmed and lower-cased, or null for null: product names and skus are compared this way. */
	public static String normalize(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ENGLISH);
	}

	public static boolean readBoolean(XmlPullParser xml, String attr, boolean def) {
		String v = xml.getAttributeValue(null, attr);
		// A missing or empty value gives def; any other text counts as true only for "true" in any
		// case, so "yes" gives false.
		return TextUtils.isEmpty(v) ? def : Boolean.parseBoolean(v);
	}

	public static int readInt(XmlPullParser xml, String attr, int def) {
		String v = xml.getAttributeValue(null, attr);
		try {
			// A missing, empty or unparsable value gives def; spaces around the number are
			// allowed, so " 42 " gives 42 and "4x" gives def.
			return TextUtils.isEmpty(v) ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** From a start tag, reads up to and including its matching end tag. */
	public static void skipTag(XmlPullParser xml) throws IOException, XmlPullParserException {
		// depth counts open elements and starts at 1 for the current start tag. For <a><b/></a>
		// read from a, b raises it to 2, b's end drops it to 1 and a's end to 0. An early end of
		// document returns without error.
		for (int depth = 1; depth > 0;) {
			int event = xml.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				return;
		}
	}

	public static void sendSms(String number, String text, PendingIntent sent) {
		// Only the sent intent reports back; no delivery intent is passed.
		SmsManager.getDefault().sendTextMessage(number, null, text, sent, null);
	}

	/**
	 * A signed request to the payments server: the non-empty params in case-insensitive name
	 * order, then sig = hash of "n1=v1n2=v2..." + secret, as HttpAction signs its queries (no sig
	 * when secret is null).
	 */
	public static java.net.URI signedUri(String path, String secret, String... namesAndValues) {
		// Because ordering ignores case, names that differ only in case collide and the later
		// value replaces the earlier one.
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// Arguments come as name-value pairs; a lone last name is ignored, and a name with a null
		// or empty value is left out of both the query and the signature.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			if (!TextUtils.isEmpty(namesAndValues[i + 1]))
				params.put(namesAndValues[i], namesAndValues[i + 1]);
		Uri.Builder b = Uri.parse(BaseAction.SERVER_URL + path).buildUpon();
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			b.appendQueryParameter(e.getKey(), e.getValue());
			// The signed text joins entries with no separator: count=3 and service_id=5 give
			// "count=3service_id=5", and then the secret is appended.
			signed.append(e.getKey()).append('=').append(e.getValue());
		}
		// With a null secret, as MessageUpdater passes, the query goes out with no sig.
		if (secret != null)
			b.appendQueryParameter("sig", hash(signed.append(secret).toString()));
		// The builder percent-encodes values in the URI, while the signature is computed over the
		// raw values.
		return java.net.URI.create(b.build().toString());
	}
}
