package com.evsavio.android;

import java.util.concurrent.atomic.AtomicBoolean;

class AcknowledgeTransactionsTask$2 implements Runnable {
    final AtomicBoolean done;
    final AcknowledgeTransactionsTask task;

    AcknowledgeTransactionsTask$2(AcknowledgeTransactionsTask task, AtomicBoolean atomicBoolean) {
        this.task = task;
        this.done = atomicBoolean;
    }

    /**
     * The flag is cleared first so the follow-up can schedule. Only a success reschedules, which
     * does nothing when nothing is pending.
     */
    public void run() {
        this.task.singleton.acknowledgementScheduled.set(false);
        if (this.done.get()) {
            this.task.singleton.scheduleAcknowledgement(false);
        }
    }
}
