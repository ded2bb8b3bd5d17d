package com.jalnetra.marketing;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The shop's offer notification. SKELETON: to be written.
 */
public class InAppShopNotification {
    public static void schedule(Context context, long time, int icon, int title, int appName, int message, PendingIntent intent) {
    }

    public static void clear(Context context) {
    }
}
