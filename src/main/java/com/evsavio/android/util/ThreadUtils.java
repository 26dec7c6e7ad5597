/*
 * Helpers for checking which thread is running and for building named worker pools.
 */
package com.evsavio.android.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    public static boolean isMainThread() {
        // Compares against the thread that owns the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertExecutingOnMainThread() {
        if(!isMainThread()) {
            throw new IllegalStateException("Must be invoked on the main thread, not [" + Thread.currentThread().getName() + "]");
        }
    }

    /**
     * A pool of daemon threads named after threadName, in the SDK's thread group, whose uncaught
     * exceptions are logged.
     */
    public static ExecutorService createFixedThreadPool(final int threads, final String threadName) {
        // Counter per pool, so threads are named threadName-1, threadName-2 and so on.
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {

            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(ThreadGroupFactory.getDefaultThreadGroup(), r, threadName + "-" + count.incrementAndGet());
                // Daemon threads do not keep the process alive on their own.
                t.setDaemon(true);
                return t;
            }
        });
    }
}
