package com.evsavio.android;

import com.evsavio.android.api.JSONResponseHandler;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * On success, moves every id sent in this request from pending to acknowledged and flags the task
 * done. Ids added to pending during the request are untouched.
 */
class AcknowledgeTransactionsTask$1 implements JSONResponseHandler {
    final AtomicBoolean done;
    final Set transactionIds;
    final AcknowledgeTransactionsTask task;

    AcknowledgeTransactionsTask$1(AcknowledgeTransactionsTask task, Set set, AtomicBoolean atomicBoolean) {
        this.task = task;
        this.transactionIds = set;
        this.done = atomicBoolean;
    }

    public void handleResponse(JSONObject response) {
        Iterator iterator = this.transactionIds.iterator();
        while (iterator.hasNext()) {
            String transactionId = (String) iterator.next();
            this.task.singleton.acknowledgedTransactions.put(transactionId, Boolean.TRUE);
            this.task.singleton.pendingAcknowledgements.remove(transactionId);
        }
        this.done.set(true);
    }
}
