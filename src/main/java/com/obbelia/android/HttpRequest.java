/*
 * Immutable value handed to the HTTP layer; fields are final and package-visible, so only code in
 * this package reads them.
 */
package com.obbelia.android;

import java.net.URI;

/**
 * One HTTP request: method 1 is GET, 2 POST; timeout in milliseconds; retries is how many more
 * tries a transport failure gets.
 */
public class HttpRequest {
	final URI uri;
	final int method;
	final int timeout;
	final int retries;
	final byte flags;

	public HttpRequest(URI uri) {
		// Defaults are GET, a 20000 ms (20 s) timeout, one more try after a transport failure, and
		// no flags.
		this(uri, 1, 20000, 1, (byte) 0);
	}

	public HttpRequest(URI uri, int method, int timeout, int retries, byte flags) {
		this.uri = uri;
		this.method = method;
		this.timeout = timeout;
		this.retries = retries;
		this.flags = flags;
	}
}
