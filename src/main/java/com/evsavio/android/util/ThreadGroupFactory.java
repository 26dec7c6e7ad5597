/*
 * Lazily creates one shared ThreadGroup, using double-checked locking on a volatile field. The
 * group sends its threads' uncaught exceptions to a LoggingThreadExceptionHandler. A thread in the
 * group gets that handling unless it has its own handler set.
 */
package com.evsavio.android.util;

public class ThreadGroupFactory {

    private static volatile ThreadGroup defaultThreadGroup;

    public static ThreadGroup getDefaultThreadGroup() {
        if(defaultThreadGroup == null) synchronized(ThreadGroupFactory.class) {
            if(defaultThreadGroup == null) {
                defaultThreadGroup = new DefaultThreadGroup();
            }
        }
        return defaultThreadGroup;
    }


    static class DefaultThreadGroup extends ThreadGroup {

        private final Thread.UncaughtExceptionHandler exceptionHandler =
            new LoggingThreadExceptionHandler();

        DefaultThreadGroup() {
            super("com.evsavio.android");
        }

        /**
         * Delegates uncaught exceptions of threads in this group to a logging handler.
         */
        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            // This override replaces ThreadGroup's default handling, which would otherwise pass
            // the exception to the parent group or the default handler.
            this.exceptionHandler.uncaughtException(t, e);
        }
    }
}
