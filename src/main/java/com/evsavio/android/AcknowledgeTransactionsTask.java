package com.evsavio.android;

import com.evsavio.android.api.APIRequestExecutor;
import com.evsavio.android.util.ExceptionLoggingTimerTask;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Sends all pending transaction ids in one PUT to the vouchers URL.
 */
class AcknowledgeTransactionsTask extends ExceptionLoggingTimerTask {
    final PCSingleton singleton;

    AcknowledgeTransactionsTask(PCSingleton singleton) {
        super("RewardsSdk");
        this.singleton = singleton;
    }

    public void runWithErrors() {
        // Copied, so the request and its success handler share one fixed set even if ids are added
        // meanwhile. Example: pending {a, b} sends transaction_id as a JSON array of both ids.
        Set<String> transactionIds = new HashSet<String>(this.singleton.pendingAcknowledgements.keySet());
        JSONArray transactionIdsJson = new JSONArray(transactionIds);
        List<NameValuePair> vars = new LinkedList<NameValuePair>();
        vars.add(new BasicNameValuePair("transaction_id", transactionIdsJson.toString()));
        AtomicBoolean done = new AtomicBoolean();
        this.singleton.submitRequest(APIRequestExecutor.RequestMethod.PUT, this.singleton.configuration.getVouchersURL(), vars, new AcknowledgeTransactionsTask$1(this, transactionIds, done), new AcknowledgeTransactionsTask$2(this, done));
    }
}
