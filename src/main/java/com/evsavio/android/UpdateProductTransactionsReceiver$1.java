package com.evsavio.android;

import com.evsavio.android.util.ExceptionLoggingRunnable;

class UpdateProductTransactionsReceiver$1 extends ExceptionLoggingRunnable {
    final PCSingleton singleton;
    final UpdateProductTransactionsReceiver receiver;

    UpdateProductTransactionsReceiver$1(UpdateProductTransactionsReceiver receiver, String str, PCSingleton pCSingleton) {
        super(str);
        this.receiver = receiver;
        this.singleton = pCSingleton;
    }

    /**
     * Runs on the singleton's background executor and forces an update past the rate limit, still
     * one at a time.
     */
    public void runWithErrors() {
        this.singleton.updateProductTransactions(true);
    }
}
