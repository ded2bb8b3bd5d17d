package com.raldavio.runtime.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.raldavio.runtime.RT;

/**
 * Notices for the app's developer (a missing permission, developer mode), posted by the runtime
 * itself on a channel of its own.
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "raldavio";

    public static void init() {
        if (Build.VERSION.SDK_INT >= 26) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "raldavio", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static NotificationManager getManager() {
        return (NotificationManager) RT.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static void showNotification(int id, int icon, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(RT.getApplication(), CHANNEL_ID)
                : new Notification.Builder(RT.getApplication());
        builder.setSmallIcon(icon).setContentTitle("raldavio").setContentText(text);
        getManager().notify(id, builder.build());
    }
}
