/*
 * Posts a low-importance notice with a fixed title through the system notification service of the
 * runtime's application. On API 26 and later the notice is built for the runtime's channel, and
 * that channel is created right before each post.
 */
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

    /**
     * Nothing to do: the channel is made only when a notice is shown, so that apps whose users
     * never get one show no channel of the runtime in their settings.
     */
    public static void init() {
    }

    private static NotificationManager getManager() {
        return (NotificationManager) RT.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the pre-API-26 builder constructor is deprecated; it is used below that level alone.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(int id, int icon, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(RT.getApplication(), CHANNEL_ID)
                : new Notification.Builder(RT.getApplication());
        builder.setSmallIcon(icon).setContentTitle("raldavio").setContentText(text);
        // On API 26 and later a notification for a channel that does not exist is not shown, so
        // the channel is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "raldavio", NotificationManager.IMPORTANCE_LOW));
        }
        // The id identifies the notice: a later post with the same id replaces it.
        getManager().notify(id, builder.build());
    }
}
