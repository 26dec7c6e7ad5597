/*
 * Sends the ids of product transactions that are waiting for acknowledgement to the vouchers
 * endpoint as one PUT request, and records the result in the shared singleton. The run method
 * takes a snapshot of the pending ids. The response handler moves exactly those ids from
 * pendingAcknowledgements to acknowledgedTransactions and sets a shared done flag. The finished
 * callback clears acknowledgementScheduled and, only when a response was handled, asks the
 * singleton to schedule another round for ids that arrived in the meantime.
 */
package com.evsavio.android;

import com.evsavio.android.api.APIRequestExecutor;
import com.evsavio.android.api.JSONResponseHandler;
import com.evsavio.android.util.ExceptionLoggingTimerTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class AcknowledgeTransactionsTask extends ExceptionLoggingTimerTask {
    final PCSingleton singleton;

    AcknowledgeTransactionsTask(PCSingleton singleton) {
        super("RewardsSdk");
        this.singleton = singleton;
    }

    public void runWithErrors() {
        // Copying the keys fixes the batch: ids added while the request is in flight are not in
        // this set, so they stay pending and the follow-up round picks them up.
        Set<String> transactionIds = new HashSet<String>(this.singleton.pendingAcknowledgements.keySet());
        JSONArray transactionIdsJson = new JSONArray(transactionIds);
        List<NameValuePair> vars = new LinkedList<NameValuePair>();
        vars.add(new BasicNameValuePair("transaction_id", transactionIdsJson.toString()));
        AtomicBoolean done = new AtomicBoolean();
        this.singleton.submitRequest(APIRequestExecutor.RequestMethod.PUT, this.singleton.configuration.getVouchersURL(), vars, new AcknowledgeResponseHandler(this, transactionIds, done), new AcknowledgeFinishedCallback(this, done));
    }

    static class AcknowledgeResponseHandler implements JSONResponseHandler {
        final AtomicBoolean done;
        final Set transactionIds;
        final AcknowledgeTransactionsTask task;

        AcknowledgeResponseHandler(AcknowledgeTransactionsTask task, Set transactionIds, AtomicBoolean done) {
            this.task = task;
            this.transactionIds = transactionIds;
            this.done = done;
        }

        public void handleResponse(JSONObject response) {
            Iterator iterator = this.transactionIds.iterator();
            while (iterator.hasNext()) {
                String transactionId = (String) iterator.next();
                this.task.singleton.acknowledgedTransactions.put(transactionId, Boolean.TRUE);
                this.task.singleton.pendingAcknowledgements.remove(transactionId);
            }
            // The done flag is what lets the finished callback tell a handled response apart from
            // a failed request.
            this.done.set(true);
        }
    }

    static class AcknowledgeFinishedCallback implements Runnable {
        final AtomicBoolean done;
        final AcknowledgeTransactionsTask task;

        AcknowledgeFinishedCallback(AcknowledgeTransactionsTask task, AtomicBoolean done) {
            this.task = task;
            this.done = done;
        }

        public void run() {
            // The flag is cleared first so that scheduleAcknowledgement can win its compareAndSet.
            // When the request failed, no round is scheduled here, and the pending ids wait for
            // the next scheduleAcknowledgement call.
            this.task.singleton.acknowledgementScheduled.set(false);
            if (this.done.get()) {
                this.task.singleton.scheduleAcknowledgement(false);
            }
        }
    }
}
