/*
 * Installs itself as the default uncaught-exception handler on the first setListener call and
 * keeps the handler it replaced. On a crash it calls the current listener and then that earlier
 * handler, so the platform's usual crash handling still runs.
 */
package com.valmeno.support.crash;

/**
 * Catches uncaught exceptions for the whole process: the listener is told first, then the handler
 * that was installed before this one gets the exception as usual.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public interface CrashListener {
        void onCrash(Thread thread, Throwable ex);
    }

    private static CrashHandler instance;

    private final Thread.UncaughtExceptionHandler previous;
    /**
     * Volatile so that a listener set on one thread is seen by whichever thread crashes.
     */
    private volatile CrashListener listener;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * Installs the handler as the default one on the first call; later calls only swap the
     * listener.
     */
    public static synchronized void setListener(CrashListener listener) {
        if (instance == null) {
            // Captured once, so the handler chained to is the one in place before the first
            // setListener call.
            instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        instance.listener = listener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Read once into a local, so a listener swapped during the crash is not half-used.
        CrashListener l = listener;
        if (l != null) {
            try {
                l.onCrash(thread, ex);
            } catch (Throwable ignored) {
            }
        }
        // Null when no handler was installed before; the exception then ends here.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
