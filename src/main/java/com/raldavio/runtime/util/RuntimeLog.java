package com.raldavio.runtime.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RuntimeLog {

    private static boolean isProduction;

    public static void d(String tag, String msg) {
        // In production, debug output is dropped, even for developers.
        if (isProduction) return;
        // Developers log to logcat under "RALDAVIO". Everyone else goes to the crash-reporting
        // path.
        if (AudienceUtil.isDeveloper()) {
            Log.d("RALDAVIO", tag + ": " + msg);
        } else {
            logForCrashReporting(Log.DEBUG, tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isProduction) return;
        if (AudienceUtil.isDeveloper()) {
            Log.d("RALDAVIO", tag + ": " + msg, tr);
        } else {
            logExceptionForCrashReporting(Log.DEBUG, tag + ": " + msg, tr);
        }
    }

    /**
     * isProduction stays false until this is called.
     */
    public static void init(boolean isProduction) {
        RuntimeLog.isProduction = isProduction;
    }

    private static void logExceptionForCrashReporting(int logLevel, String msg, Throwable tr) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // The stack trace is turned into text and logged as a second entry after msg.
        tr.printStackTrace(pw);
        pw.flush();
        logForCrashReporting(logLevel, msg);
        logForCrashReporting(logLevel, out.toString());
    }

    private static void logForCrashReporting(int logLevel, String msg) {
    }

    private static void reportCrash(String tag, Throwable e) {
    }

    public static void wtf(String tag, Throwable e) {
        // Always goes to logcat, even in production. Only non-production, non-developer runs reach
        // reportCrash.
        Log.e("RALDAVIO", tag, e);
        if (isProduction) return;
        if (AudienceUtil.isDeveloper()) return;
        reportCrash(tag, e);
    }
}
