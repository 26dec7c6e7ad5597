package com.evsavio.android.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

/**
 * An asynchronous APIRequestExecutor, which submits all tasks to its
 * {@link ExecutorService}.
 */
public class AsyncAPIRequestExecutor extends APIRequestExecutor {

    private final ExecutorService executorService;

    public AsyncAPIRequestExecutor(ExecutorService executorService,
            HttpClient httpClient, boolean debug) {
        super(httpClient, debug);
        // Without an executor, a one-thread pool runs tasks one at a time in submission order.
        this.executorService = executorService == null ?
                Executors.newFixedThreadPool(1) :
                executorService;
    }

    public AsyncAPIRequestExecutor(boolean debug) {
        this(null, null, debug);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Runs after the connection manager is shut down. Queued tasks are dropped and running
        // ones are interrupted.
        executorService.shutdownNow();
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        return executorService.submit(task);
    }
}
