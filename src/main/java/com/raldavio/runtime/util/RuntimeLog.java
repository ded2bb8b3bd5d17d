package com.raldavio.runtime.util;

import android.text.TextUtils;
import android.util.Log;

import com.raldavio.api.runtime.Runtime;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.network.ParamValue;
import com.raldavio.runtime.state.AppState;
import com.raldavio.runtime.state.AtomicIdentifiers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;

public class RuntimeLog {

    private static boolean isProduction;

    /** The event name of the runtime's own error reports. */
    private static final String CRASH_EVENT_NAME = "runtime_error";
    /** At most this many characters of recent lines, joined by newlines, as ParamValue keeps. */
    private static final int CRASH_LOG_MAX_CHARS = 5000;
    /** Recent runtime log lines, oldest first; a crash report carries them. */
    private static final ArrayDeque<String> crashLog = new ArrayDeque<String>();
    private static int crashLogChars;
    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>();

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
        // One line per call, e.g. "D/Tag: message", the level as logcat writes it. A line longer
        // than the whole buffer keeps its start.
        char level = logLevel >= Log.VERBOSE && logLevel <= Log.ASSERT ? "VDIWEA".charAt(logLevel - Log.VERBOSE) : '?';
        String line = level + "/" + msg;
        if (line.length() > CRASH_LOG_MAX_CHARS) line = line.substring(0, CRASH_LOG_MAX_CHARS);
        synchronized (crashLog) {
            crashLog.addLast(line);
            crashLogChars += line.length() + 1;
            while (crashLogChars > CRASH_LOG_MAX_CHARS + 1) {
                crashLogChars -= crashLog.removeFirst().length() + 1;
            }
        }
    }

    private static void reportCrash(String tag, Throwable e) {
        // A failure while a report is made on this thread is not reported again.
        if (reporting.get() != null) return;
        // Before RT.onContext has set up the runtime there is nothing to report it with. While the
        // runtime stays off (no permission, gone), EventTransmission gets no endpoint and sends
        // nothing.
        Runtime runtime = RuntimeHolder.get();
        if (RT.getApplication() == null || runtime == null) return;
        reporting.set(Boolean.TRUE);
        try {
            // Like the app's events, reports go only while sending is opted in.
            if (!AppState.optInSendingEnabled()) return;
            EventData params = new EventData();
            params.summary = tag;
            params.exception = e;
            synchronized (crashLog) {
                if (!crashLog.isEmpty()) {
                    params.paramsMap.put("log", ParamValue.stringValue(TextUtils.join("\n", crashLog)));
                }
            }
            // Built like the app's events; a runtime error is no crash of the app.
            EventTransmission.addEvent(HookController.newLogEntry(CRASH_EVENT_NAME, params,
                    System.currentTimeMillis() * 1000L, AtomicIdentifiers.getCurrentSessionId(), null, -1, -1));
        } catch (Throwable t) {
            Log.e("RALDAVIO", "Crash report failed", t);
        } finally {
            reporting.remove();
        }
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
