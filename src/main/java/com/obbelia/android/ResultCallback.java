/*
 * Sets the answer and the answered flag while holding the holder's monitor, then notifies one
 * thread waiting on it.
 */
package com.obbelia.android;

/**
 * Hands the answer of SupportCheckAction to the waiting Obbelia.isSupportedOperator.
 */
public final class ResultCallback {
	private final ResultHolder lock;

	ResultCallback(ResultHolder lock) {
		this.lock = lock;
	}

	public void onResult(boolean supported) {
		synchronized (lock) {
			lock.result = supported;
			lock.answered = true;
			lock.notify();
		}
	}
}
