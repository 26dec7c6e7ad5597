/*
 * Sends HTTP requests through HttpURLConnection and buffers each whole answer body in memory.
 * performRequest does the work with retries, fetch wraps it for a GET that must answer 200, and
 * sendRequest runs it on a new thread for the overridable onResponse; cancel, from another thread,
 * stops it.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * HTTP layer of the library. Requests to the payments server go to the address in the system
 * property "obbelia.server" when it is set (a base URL ending in "/", in place of SERVER_URL).
 */
public class BaseAction {
	public static final String SERVER_URL = "https://api.payments.example/in-app/android/";

	protected Context context;
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;

	public BaseAction(Context context) {
		this.context = context;
	}

	/** The base URL of the payments server. */
	public static String getServerUrl() {
		return System.getProperty("obbelia.server", SERVER_URL);
	}

	public HttpResponse performRequest(HttpRequest request) {
		HttpResponse response = new HttpResponse();
		String url = request.uri.toString();
		// Only URLs that begin with SERVER_URL are rewritten: SERVER_URL plus "a/b" becomes the
		// override base plus "a/b", and other URLs are used as given.
		if (url.startsWith(SERVER_URL))
			url = getServerUrl() + url.substring(SERVER_URL.length());
		// retries counts extra attempts, so retries 1 allows two; an IOException is recorded and
		// the loop tries again, a success breaks out, and a cancel stops it before the next
		// attempt.
		for (int attempt = 0; attempt <= request.retries && !cancelled; attempt++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
				connection = c;
				c.setConnectTimeout(request.timeout);
				c.setReadTimeout(request.timeout);
				c.setRequestMethod(request.method == 2 ? "POST" : "GET");
				if (ServiceConfig.userAgent != null)
					c.setRequestProperty("User-Agent", ServiceConfig.userAgent);
				response.statusCode = c.getResponseCode();
				// An HTTP error status does not throw here: a 4xx or 5xx answer reads the error
				// stream, keeps its status and ends the loop like a success.
				InputStream in = response.statusCode < 400 ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null) {
					writeBody(in, out);
					in.close();
				}
				c.disconnect();
				response.body = new ByteArrayInputStream(out.toByteArray());
				response.error = null;
				break;
			} catch (IOException e) {
				response.error = e;
			} finally {
				connection = null;
			}
		}
		return response;
	}

	/** GET of a server URL: the body of a 200 answer, else ActionException(true, 8). */
	public InputStream fetch(URI uri) throws ActionException {
		HttpResponse response = performRequest(new HttpRequest(uri, 1, 20000, 1, (byte) 0));
		// A failed request, any status but 200, or a missing body gives ActionException(true, 8);
		// a 404 answer, for example, gives the message "Server answered 404".
		if (response.error != null || response.statusCode != 200 || response.body == null)
			throw new ActionException(true, 8, "Server answered " + response.statusCode);
		return response.body;
	}

	/** Runs the request on its own thread and hands the answer to onResponse. */
	public void sendRequest(final HttpRequest request) {
		new Thread("obbelia-http") {
			@Override
			public void run() {
				try {
					// onResponse runs on this background thread, not the caller's; an IOException
					// it throws is logged and dropped.
					onResponse(performRequest(request));
				} catch (IOException e) {
					DebugLog.logException(e);
				}
			}
		}.start();
	}

	protected void onResponse(HttpResponse response) throws IOException {
	}

	protected static void writeBody(InputStream body, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		for (int n = body.read(buf); n != -1; n = body.read(buf))
			out.write(buf, 0, n);
	}

	public synchronized void cancel() {
		cancelled = true;
		// Read once into a local because the request thread may clear the field at any moment;
		// disconnecting makes a blocked read there fail with an IOException.
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}
}
