/*
 * Extends IOException so the failure passes through the library's IOException paths, for instance
 * out of BaseAction.fetch, while the catcher can still read back its network flag and error code.
 */
package com.obbelia.android;

import java.io.IOException;

/**
 * A failed server call or parse. network is true for HTTP and timeout failures, false for parse
 * and device errors; the code is the one ObbeliaActivity.onFetchFailed maps to a text.
 */
public class ActionException extends IOException {
	private final boolean network;
	private final int errorCode;

	public ActionException(boolean network, int errorCode, String message) {
		super(message);
		this.network = network;
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}

	public boolean isNetworkError() {
		return network;
	}
}
