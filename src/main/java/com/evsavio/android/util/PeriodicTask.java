/*
 * Runs a Runnable no more often than once per period, with time read from a pluggable Clock.
 * Callers poll runIfDue. It compares the clock's time with lastRunTime, then claims the running
 * flag so that only one execution is in flight at a time. The task then runs either on the
 * caller's thread or on a new PeriodicTaskThread. run records the start time before invoking the
 * task and always clears the flag afterwards, so the next due check measures from when the
 * previous run began.
 */
package com.evsavio.android.util;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A base class representing a task that will be run periodically.
 */
public class PeriodicTask {
    
    private final long period;
    private final String description;
    /**
     * True from the moment runIfDue claims the task until run finishes, so overlapping executions
     * are never started.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final Runnable task;
    private final Clock clock;

    /**
     * Clock time at which the task last started; until the first run it is the construction time
     * or the value passed in.
     */
    private long lastRunTime;

    public PeriodicTask(String type, final Runnable task, final Clock clock, final long period) {
        // Treats construction as the last run, so the first run becomes due one full period after
        // the task is created.
        this(type, task, clock, period, clock.getTime());
    }

    public PeriodicTask(String type, final Runnable task, final Clock clock,
            final long period, final long lastRunTime) {
        if(period < 0) throw new IllegalArgumentException("Period must be positive");
        // getClass picks up a subclass name; this text is returned by toString and so also names
        // the worker thread.
        this.description = this.getClass().getName() + " [" + type + "]";
        this.task = task;
        this.clock = clock;
        this.period = period;
        this.lastRunTime = lastRunTime;
    }
    
    public static boolean timeHasElapsed(final long now, final long lastTime, final long period) {
        final long diff = now - lastTime;
        // Math.abs(Long.MIN_VALUE) stays negative and would never reach the period, so this
        // difference is counted as elapsed.
        if(diff == Long.MIN_VALUE) return true;
        // A positive now minus a negative lastTime that came out negative has overflowed, and the
        // gap is treated as elapsed.
        if((now > 0) && (lastTime < 0) && (diff < 0)) return true;
        // The absolute value makes a clock that moved backwards count too: now=1000, last=400,
        // period=500 gives 600, which is elapsed, and now=400, last=1000 also gives 600.
        return (Math.abs(diff) >= period);
    }

    protected void run() {
        try {
            // The time is taken before the task runs, so the period is measured start to start;
            // the finally block frees the flag even if the task throws.
            lastRunTime = clock.getTime();
            task.run();
        } finally {
            running.set(false);
        }
    }
    
    /**
     * Check if it is time to run this task and run it in it is.
     */
    public boolean runIfDue() {
        return runIfDue(false);
    }

    /**
     * Check if it is time to run this task and run it in it is.
     *
     * @param synchronously if true, the task will be executed synchronously;
     * if false, it will be executed asynchronously in a new thread.
     */
    public boolean runIfDue(final boolean synchronously) {
        boolean hasRun = false;
        // Read once, so both checks below compare against the same instant.
        final long now = clock.getTime();
        // The cheap time check comes first so the flag is only contended when a run looks due;
        // compareAndSet lets exactly one caller claim it.
        if(timeHasElapsed(now, lastRunTime, period)
                && running.compareAndSet(false, true)) {
            // Between the first check and the claim, another run may have finished and moved
            // lastRunTime forward, so the check is repeated and the flag released if the run is no
            // longer due.
            if(timeHasElapsed(now, lastRunTime, period)) {
                hasRun = true;
                if(synchronously) {
                    run();
                } else {
                    /*
                     * Run this task in a new thread.
                     */
                    final Thread t = new PeriodicTaskThread(this);
                    // Asynchronous: this call returns true at once, and the new thread clears the
                    // flag when run ends.
                    t.start();
                }
            } else {
                running.set(false);
            }
        }
        // True only when this call started a run, whether or not the task later succeeds.
        return hasRun;
    }

    public String toString() {
        return description;
    }


    /**
     * Callback for getting the current time.
     */
    public static interface Clock {

        public long getTime();
    }

    /**
     * Clock based on <code>{@link SystemClock}.{@link SystemClock#uptimeMillis()}</code>.
     */
    public static class CPUClock implements Clock {

        public long getTime() {
            return SystemClock.uptimeMillis();
        }
    }

    /**
     * Clock based on <code>{@link System}.{@link System#currentTimeMillis()}</code>.
     */
    public static class SystemWallClock implements Clock {

        public long getTime() {
            return System.currentTimeMillis();
        }
    }

    /**
     * Clock based on <code>{@link SystemClock}.{@link SystemClock#elapsedRealtime()}</code>.
     */
    public static class SystemBootClock implements Clock {

        public long getTime() {
            return SystemClock.elapsedRealtime();
        }
    }

    static class PeriodicTaskThread extends Thread {

        private final PeriodicTask owner;

        PeriodicTaskThread(final PeriodicTask owner) {
            this.owner = owner;
            // The name comes from owner.toString, which is the task description.
            this.setName("Executor for " + owner);
        }

        @Override
        public void run() {
            owner.run();
        }
    }
}
