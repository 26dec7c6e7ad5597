/*
 * Chains two uncaught exception handlers so that each exception reaches both. handlerClassEquals
 * searches depth-first through nested wrappers for a handler of a given exact class. wrap uses
 * that search so that a handler class already in the chain is not added a second time.
 */
package com.evsavio.android.util;

import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.LinkedList;

/**
 * A wrapper for an uncaught exception handler (<code>UEH</code>). This allows the existing UEH for a
 * thread or <code>ThreadGroup</code> to be replaced in such a way that other code can tell which
 * handler was previously in place. The wrapper handler is invoked first, then the wrapped one.
 */
public class UncaughtExceptionHandlerWrapper 
implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler wrapper;
    private final Thread.UncaughtExceptionHandler wrapped;

    public UncaughtExceptionHandlerWrapper(final UncaughtExceptionHandler wrapped,
            final UncaughtExceptionHandler wrapper) {
        if(wrapped == null)
            throw new NullPointerException("Handler to wrap cannot be null");
        if(wrapper == null)
            throw new NullPointerException("Wrapper handler cannot be null");

        this.wrapped = wrapped;
        this.wrapper = wrapper;
    }

    /**
     * Matches exact classes only, so subclasses do not count, and wrapper objects are expanded
     * rather than matched. For example, after wrap(a, b), the check is true for the classes of
     * both a and b.
     */
    public static boolean handlerClassEquals(
            final UncaughtExceptionHandler handler, final Class<?> handlerClass) {
        boolean result = false;
        if(handler instanceof UncaughtExceptionHandlerWrapper) {
            /*
             * Traces back through the existing wrapper UEHs to check for
             * a match against the given class. Checks the UEH/wrapper combination in
             * a depth-first search.
             */
            final UncaughtExceptionHandlerWrapper w = (UncaughtExceptionHandlerWrapper) handler;
            final LinkedList<UncaughtExceptionHandler> handlers =
                new LinkedList<UncaughtExceptionHandler>();
            handlers.addFirst(w.wrapped);
            // Added after wrapped, so the wrapper side is popped and searched first.
            handlers.addFirst(w.wrapper);
            while(!handlers.isEmpty() && !result) {
                final UncaughtExceptionHandler next = handlers.removeFirst();
                if(next instanceof UncaughtExceptionHandlerWrapper) {
                    final UncaughtExceptionHandlerWrapper nextW = (UncaughtExceptionHandlerWrapper) next;
                    handlers.addFirst(nextW.wrapped);
                    handlers.addFirst(nextW.wrapper);
                } else if(next.getClass().equals(handlerClass)) {
                    result = true;
                }
            }
        } else {
            // A null handler throws NullPointerException here.
            result = handler.getClass().equals(handlerClass);
        }
        return result;
    }

    public static UncaughtExceptionHandler wrap(final UncaughtExceptionHandler wrapped,
            final UncaughtExceptionHandler wrapper) {
        // If that class is already in the chain, the existing handler is returned unchanged, so
        // repeated installs do not stack.
        return handlerClassEquals(wrapped, wrapper.getClass())
                ? wrapped : new UncaughtExceptionHandlerWrapper(wrapped, wrapper);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        try {
            wrapper.uncaughtException(thread, ex);
        } catch(final Throwable t) {
            Log.e("UncaughtExceptionHandlerWrapper", "Error invoking wrapper", t);
        }
        wrapped.uncaughtException(thread, ex);
    }
}
