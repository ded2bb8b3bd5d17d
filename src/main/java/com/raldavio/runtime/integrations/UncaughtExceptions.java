package com.raldavio.runtime.integrations;

/**
 * Crash reporting. SKELETON: body to be written.
 */
public class UncaughtExceptions {
    public static void init() {
    }
}
