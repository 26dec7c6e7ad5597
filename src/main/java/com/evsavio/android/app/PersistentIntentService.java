/*
 * Base class for a started service that queues each start command onto one daemon worker thread
 * and runs the subclass's handleCommand there, one command at a time in arrival order. A shared
 * counter of pending commands and the newest startId decide when to stop: after every command the
 * worker calls shutdownIfIdle. Subclasses with work still running elsewhere override
 * shutdownEnabled and call shutdownIfIdle again when that work ends.
 */
package com.evsavio.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Like an IntentService, handles each start command in order on a worker thread, but stops only
 * once no command is left and the subclass allows it (shutdownEnabled), so work the subclass
 * started on its own threads can finish first.
 */
public abstract class PersistentIntentService extends Service {

    private final String name;
    /**
     * Returned from every onStartCommand. The default asks the system not to restart the service
     * after its process is killed.
     */
    private int startMode = START_NOT_STICKY;
    private final AtomicInteger pendingCommands = new AtomicInteger();
    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * in shutdownIfIdle.
     */
    private volatile int lastStartId;
    private ExecutorService worker;

    public PersistentIntentService(final String name) {
        this.name = name;
    }

    public void setStartMode(final int startMode) {
        this.startMode = startMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(r, "PersistentIntentService[" + name + "]");
                t.setDaemon(true);
                return t;
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // stopSelf with a start id stops the service only if that id is the most recent one, so
        // passing the newest id stops it only when no later start has arrived.
        lastStartId = startId;
        // Incremented before queueing so the counter never reads zero while this command is still
        // waiting in the queue.
        pendingCommands.incrementAndGet();
        worker.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    handleCommand(intent);
                } catch(final Throwable t) {
                    Log.e(name, "Error handling command " + intent, t);
                } finally {
                    pendingCommands.decrementAndGet();
                    shutdownIfIdle();
                }
            }
        });
        return startMode;
    }

    /**
     * Stops the service when no command is pending and shutdownEnabled() allows it.
     */
    public void shutdownIfIdle() {
        if(pendingCommands.get() == 0 && shutdownEnabled()) {
            stopSelf(lastStartId);
        }
    }

    protected boolean shutdownEnabled() {
        return true;
    }

    protected abstract void handleCommand(Intent intent) throws Exception;

    @Override
    public void onDestroy() {
        // Already queued commands still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service cannot be bound, only started.
        return null;
    }
}
