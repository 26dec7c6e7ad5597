/*
 * Stand-in for the Obbelia payments server (the billing library's server, which cannot be had).
 * A small HTTP server on 127.0.0.1 that answers the library's requests from what they carry:
 * the service and its prices for the SIM's operator, the operator check, a product's payments,
 * a message's status, the purchase history, the carrier-billing charge request, translations and
 * offers. It answers unpaid: nothing is billed unless a test's own call (markBilled) says so.
 * Signed requests are checked (sig = md5 of the sorted params and the app secret); a wrong one
 * gets 403. Point the library at it with the system property "obbelia.server" = getUrl().
 */
package com.obbelia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BillingServer {
	/** A payment the server knows of. */
	static final class Payment {
		final String product, sku, userId;
		final long time;

		Payment(String product, String sku, String userId, long time) {
			this.product = product;
			this.sku = sku;
			this.userId = userId;
			this.time = time;
		}
	}

	private final String serviceId;
	private final String secret;
	/** Supported operators ("mccmnc", 6 digits) and how they bill: 1 carrier billing, 0 SMS. */
	private final Map<String, Integer> operators = new HashMap<String, Integer>();
	private final Set<String> billed = Collections.synchronizedSet(new HashSet<String>());
	private final List<Payment> payments = Collections.synchronizedList(new ArrayList<Payment>());
	private final Map<String, Long> billedAt = Collections.synchronizedMap(new HashMap<String, Long>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public BillingServer(String serviceId, String secret) {
		this.serviceId = serviceId;
		this.secret = secret;
		operators.put("310004", 1);
		operators.put("262001", 0);
	}

	public BillingServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/in-app/android/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/in-app/android/";
	}

	/** The test's own call: the product (name or sku) or message id is from now on billed. */
	public void markBilled(String productOrMessageId) {
		billed.add(productOrMessageId);
		billedAt.put(productOrMessageId, System.currentTimeMillis());
	}

	/** The requests received, as "path?query". */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/in-app/android/".length());
			String query = ex.getRequestURI().getRawQuery();
			requests.add(path + "?" + (query == null ? "" : query));
			Map<String, String> q = parse(query);
			if (q.containsKey("sig") && !q.get("sig").equals(sign(q))) {
				reply(ex, 403, "text/plain", "bad signature".getBytes("UTF-8"));
				return;
			}
			boolean signed = q.containsKey("sig");
			String body;
			if (path.startsWith("translations/") && path.endsWith(".zip")) {
				reply(ex, 200, "application/zip", translations(path.substring(13, path.length() - 4)));
				return;
			} else if (!signed && !path.equals("status")) {
				reply(ex, 403, "text/plain", "signature missing".getBytes("UTF-8"));
				return;
			} else if (path.equals("service")) {
				body = service(q);
			} else if (path.equals("operator")) {
				Integer billing = operators.get(mccmnc(q));
				body = "<operator supported=\"" + (billing != null) + "\" name=\"" + mccmnc(q) + "\"/>";
			} else if (path.equals("offers")) {
				body = offers();
			} else if (path.equals("dcb/charge") || path.equals("getjar/purchase")) {
				body = charge(q);
			} else if (path.equals("status")) {
				boolean paid = billed.contains(q.get("message_id")) || billed.contains(q.get("product_name"));
				body = "<response><status>" + (paid ? "billed" : "pending") + "</status></response>";
			} else if (path.equals("message")) {
				body = payments(q.get("product_name"));
			} else if (path.equals("history")) {
				body = payments(null);
			} else {
				reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				return;
			}
			reply(ex, 200, "text/xml", body.getBytes("UTF-8"));
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static String mccmnc(Map<String, String> q) {
		return String.format("%03d%03d", Integer.parseInt(q.get("mcc")), Integer.parseInt(q.get("mnc")));
	}

	/** The service for the operator: SMS billing, or carrier billing with its actions. */
	private String service(Map<String, String> q) {
		if (!serviceId.equals(q.get("service_id")))
			return "<error code=\"-9\">Unknown service " + esc(q.get("service_id")) + "</error>";
		Integer billing = operators.get(mccmnc(q));
		if (billing == null)
			return "<error code=\"5\">Operator " + mccmnc(q) + " is not supported</error>";
		String sku = q.containsKey("sku") ? q.get("sku") : "item";
		StringBuilder sb = new StringBuilder();
		sb.append("<service type=\"1\" billing=\"").append(billing).append("\" name=\"").append(esc(serviceId))
				.append("\" title=\"Scrubs\" currency=\"EUR\" operator=\"").append(mccmnc(q))
				.append("\" sms_success=\"Thank you for your purchase\" sms_stop=\"STOP\">");
		sb.append("<text name=\"terms\">You will be charged 0.99 EUR for ").append(esc(sku)).append(".</text>");
		sb.append("<price amount=\"0.99\" currency=\"EUR\" text=\"0.99 EUR\" vat_included=\"true\" code=\"BUY ")
				.append(esc(sku)).append("\" shortcode=\"8844\" sku=\"").append(esc(sku)).append("\"/>");
		if (sku.startsWith("credits")) {
			// virtual credits: three packs, and app offers that earn credits
			sb.insert(sb.indexOf(">"), " virtual_credits=\"true\" offer_url=\"" + getUrl() + "offers\" server_url=\"" + getUrl() + "offers\"");
			sb.append("<price amount=\"2.99\" currency=\"EUR\" text=\"2.99 EUR\" vat_included=\"true\" code=\"BUY 500\" shortcode=\"8844\""
					+ " credit_amount=\"500\" credit_name=\"coins\" sku=\"").append(esc(sku)).append("\"/>");
			sb.append("<price amount=\"4.99\" currency=\"EUR\" text=\"4.99 EUR\" vat_included=\"true\" code=\"BUY 1000\" shortcode=\"8844\""
					+ " credit_amount=\"1000\" credit_name=\"coins\" sku=\"").append(esc(sku)).append("\"/>");
			sb.append("<action type=\"http_request\" name=\"getjar\" method=\"GET\" response=\"DCB_XML\" url=\"").append(getUrl())
					.append("getjar/purchase\"><params><param name=\"service_id\"/><param name=\"price_code\"/><param name=\"sku\"/>"
							+ "<param name=\"sig\"/></params></action>");
		}
		if (billing == 1) {
			sb.append("<action type=\"ui_prompt\" name=\"msisdn\" param=\"msisdn\" label=\"Your phone number\""
					+ " pattern=\"[0-9]{6,15}\" error_label=\"Enter your phone number\" input_type=\"3\"/>");
			sb.append("<action type=\"http_request\" name=\"charge\" method=\"GET\" response=\"DCB_XML\" url=\"")
					.append(getUrl()).append("dcb/charge\"><params><param name=\"service_id\"/><param name=\"price_code\"/>"
							+ "<param name=\"product_name\"/><param name=\"sku\"/><param name=\"msisdn\" required=\"true\"/>"
							+ "<param name=\"mcc\"/><param name=\"mnc\"/><param name=\"sig\"/></params></action>");
		}
		return sb.append("</service>").toString();
	}

	/** The apps whose install earns credits. */
	private static String offers() {
		String app = "<app id=\"%s\" price_code=\"%s\" credits=\"%d\"><title>%s</title><description>Install and play</description>"
				+ "<download_url>http://127.0.0.1/apps/%1$s</download_url><image_url>http://127.0.0.1/apps/%1$s.png</image_url></app>";
		return "<offers_response><offers><apps>" + String.format(app, "farm", "OFFER1", 200, "Farm Days")
				+ String.format(app, "racer", "OFFER2", 300, "Road Racer") + "</apps></offers></offers_response>";
	}

	/**
	 * A carrier-billing charge (by phone number) or a GetJar purchase (by app id): the payment is
	 * recorded, and pending until marked billed.
	 */
	private String charge(Map<String, String> q) {
		String msisdn = q.containsKey("app_id") ? "getjar:" + q.get("app_id") : q.get("msisdn");
		if (msisdn == null)
			return "<response><error code=\"8\">msisdn missing</error></response>";
		String product = q.containsKey("product_name") ? q.get("product_name") : q.get("sku");
		payments.add(new Payment(product, q.get("sku"), msisdn, System.currentTimeMillis()));
		boolean paid = billed.contains(product) || billed.contains(q.get("sku"));
		return "<response><status>" + (paid ? "billed" : "pending") + "</status><user_id>" + esc(msisdn)
				+ "</user_id><payment_code>" + esc(q.get("price_code")) + "</payment_code></response>";
	}

	/**
	 * The payments of the product (or all, for null): those charged here, and the billed products
	 * the server was told of (not message ids) that were not charged here.
	 */
	private String payments(String product) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		StringBuilder sb = new StringBuilder("<payments>");
		Set<String> listed = new HashSet<String>();
		List<Payment> all = new ArrayList<Payment>(payments);
		synchronized (billedAt) {
			outer: for (Map.Entry<String, Long> b : billedAt.entrySet()) {
				if (b.getKey().matches("[0-9]+"))
					continue;
				for (Payment p : all)
					if (b.getKey().equals(p.product) || b.getKey().equals(p.sku))
						continue outer;
				all.add(new Payment(b.getKey(), b.getKey(), "", b.getValue()));
			}
		}
		for (Payment p : all) {
			if (product != null && !product.equals(p.product) || !listed.add(p.product + p.time))
				continue;
			boolean paid = billed.contains(p.product) || billed.contains(p.sku);
			sb.append("<payment cost=\"0.99\" currency=\"EUR\" service_id=\"").append(esc(serviceId)).append("\" status=\"")
					.append(paid ? "CONFIRMED" : "PENDING").append("\" payment_code=\"BUY ").append(esc(p.sku))
					.append("\" user_id=\"").append(esc(p.userId)).append("\" sku=\"").append(esc(p.sku))
					.append("\" product_name=\"").append(esc(p.product)).append("\" timestamp=\"")
					.append(f.format(new Date(p.time))).append("\"/>");
		}
		return sb.append("</payments>").toString();
	}

	/** A translation zip whose texts name their version. */
	private static byte[] translations(String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("obbelia_res/values-en/strings.xml"));
		zip.write(("<resources><string name=\"loading\">Loading (translation " + esc(version) + ")</string>"
				+ "<string name=\"pay_verizon\">Charge %0% to your bill (" + esc(version) + ")</string></resources>").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private String sign(Map<String, String> q) {
		TreeMap<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		sorted.putAll(q);
		sorted.remove("sig");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet())
			if (!e.getValue().isEmpty())
				sb.append(e.getKey()).append('=').append(e.getValue());
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.append(secret).toString().getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> q = new HashMap<String, String>();
		if (query == null)
			return q;
		try {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return q;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
