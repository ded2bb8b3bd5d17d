/*
 * Every uncaught exception runs onUncaughtException on the crashing thread, using the handler that
 * init captured. The hook call and the flush sit in separate try blocks, so a failing hook still
 * lets the flush run. The finally block forwards the exception to the captured handler no matter
 * what.
 */
package com.raldavio.runtime.integrations;

import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.util.RuntimeLog;

/**
 * Crash reporting: a default uncaught-exception handler, chained in front of the one that was
 * there, fires the crash hooks, gives the event transmission a bounded time to send them, and
 * then hands the exception on to the previous handler, which ends the process as before.
 */
public class UncaughtExceptions {
    /**
     * How long a crashing process waits for its events to go out.
     */
    private static final long FLUSH_MILLIS = 2000;

    /**
     * Chains the handler in front of the current default one (RT.onContext calls this once).
     */
    public static synchronized void init() {
        // Captured before the replacement and kept in the anonymous handler's closure. Calling
        // init again would capture this class's own handler and wrap it a second time.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                // Runs on the thread that threw, so that thread stays blocked until forwarding.
                onUncaughtException(previous, thread, error);
            }
        });
    }

    private static void onUncaughtException(Thread.UncaughtExceptionHandler previous, Thread thread, Throwable error) {
        try {
            try {
                HookController.onCrash(thread, error, true);
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }

            try {
                // Blocks the dying thread for at most FLUSH_MILLIS, 2000 ms, before the process is
                // allowed to end.
                EventTransmission.flush(FLUSH_MILLIS);
            } catch (Throwable t) {
                RuntimeLog.wtf("Runtime Error", t);
            }
        } catch (Throwable ignored) {
            // Even a failing log must not keep the exception from the previous handler.
        } finally {
            // With no previous handler, this prints the exception to System.err.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                // What the platform does for a thread with no handler at all.
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                error.printStackTrace(System.err);
            }
        }
    }
}
