package com.evsavio.android.api;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;

/**
 * A synchronous APIRequestExecutor, which submits all tasks to the current
 * thread, and blocks until they are complete.
 */
public class SyncAPIRequestExecutor extends APIRequestExecutor {

    public SyncAPIRequestExecutor(HttpClient httpClient, boolean debug) {
        super(httpClient, debug);
    }

    public SyncAPIRequestExecutor(boolean debug) {
        this(null, debug);
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        // The task runs inline before this returns. Any exception it throws is kept in the
        // returned, already completed future and is not rethrown.
        FutureTask<Integer> futureTask =
                new FutureTask<Integer>(task, null);
        futureTask.run();
        return futureTask;
    }
}
