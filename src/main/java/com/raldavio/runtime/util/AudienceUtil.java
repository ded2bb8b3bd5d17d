/*
 * Decides whether the process runs for a developer. A debuggable app always counts. Otherwise the
 * system property is read once through reflection, cached under lock and copied into ProcessState,
 * and a notification with a fixed id reports any change from the value ProcessState held before.
 * reload() drops the cache to force a fresh read.
 */
package com.raldavio.runtime.util;

import android.content.pm.ApplicationInfo;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.state.ProcessState;

import java.lang.reflect.Method;

/**
 * Caches the developer flag for the process. The flag comes from the "debug.raldavio" system
 * property and is mirrored into ProcessState.
 */
public class AudienceUtil {

    private static final Object lock = new Object();
    private static Boolean isDev;

    public static boolean isDeveloper() {
        // This check runs first on every call and returns before the cache, so for a debuggable
        // app ProcessState and the notification are never touched.
        if ((RT.getApplication().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;

        synchronized (lock) {
            if (isDev != null) return isDev;
            isDev = readDeveloperProperty();
            boolean wasDev = ProcessState.isDeveloper();
            ProcessState.setIsDeveloper(isDev);
            // Notify when developer mode changes.
            if (wasDev != isDev) {
                if (isDev)
                    NotificationUtil.showNotification(694086856,
                            android.R.drawable.stat_notify_sync_noanim,
                            "raldavio developer mode enabled");
                else
                    NotificationUtil.showNotification(694086856,
                            android.R.drawable.stat_sys_warning,
                            "raldavio developer mode disabled");
            }
            return isDev;
        }
    }

    private static boolean readDeveloperProperty() {
        // Only the exact string "true" counts; null from a failed lookup, or any other value,
        // gives false.
        return "true".equals(getSystemProperty("debug.raldavio"));
    }

    public static void reload() {
        synchronized (lock) {
            // Java monitors are reentrant, so the nested synchronized in isDeveloper() does not
            // block here.
            isDev = null;
            isDeveloper();
        }
    }

    private static String getSystemProperty(String name) {
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver is null; any failure, such as a
            // missing class, falls to the catch and yields null.
            return (String) m.invoke(null, name);
        } catch (Throwable t) {
            return null;
        }
    }
}
