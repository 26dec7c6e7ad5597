/*
 * Plain mutable holder; its public fields stay unset until the HTTP layer fills them.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server's answer: status code and the whole body, or the transport error when there was none.
 */
public class HttpResponse {
	public int statusCode;
	public InputStream body;
	public IOException error;
}
