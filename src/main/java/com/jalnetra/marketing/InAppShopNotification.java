/*
 * Posts the shop's offer notification at a chosen time. schedule packs the icon, the text resource
 * ids and the shop PendingIntent into extras on an intent for this receiver, then arms an alarm
 * with it. When the alarm fires, onReceive reads the extras back, creates the channel if needed,
 * and posts under the fixed NOTIFICATION_ID. clear finds the same PendingIntent to cancel the
 * alarm, and removes the notification by that id.
 */
package com.jalnetra.marketing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalnetra.googleapis.R;
import com.raldavio.runtime.RT;

/**
 * The shop's offer notification. schedule sets an alarm for the offer's start; at that time this
 * receiver (declared in the manifest) posts the notification with the texts and the shop intent
 * given to schedule. There is one offer notification: a new schedule replaces a pending one, and
 * clear cancels the alarm and removes a posted notification (the app has been unlocked).
 */
public class InAppShopNotification extends BroadcastReceiver {
    /** The id of the posted notification. */
    public static final int NOTIFICATION_ID = 2343;
    /**
     * From Android O the notification is posted to this channel. Creating a channel that already
     * exists keeps the user's settings for it.
     */
    public static final String CHANNEL_ID = "in_app_shop_offers";

    /**
     * These keys are written by schedule and read by onReceive, so the two must use the same
     * names.
     */
    private static final String EXTRA_ICON = "icon";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_APP_NAME = "appName";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_INTENT = "intent";

    /**
     * Schedules the notification for the wall-clock time (ms since the epoch; a time already past
     * posts it at once). title, appName and message are string resources, icon a drawable; intent
     * is started when the notification is touched.
     */
    public static void schedule(Context context, long time, int icon, int title, int appName, int message, PendingIntent intent) {
        // The intent names this class explicitly, so the alarm goes to this receiver. Everything
        // onReceive needs travels in the extras.
        Intent alarm = new Intent(context, InAppShopNotification.class)
                .putExtra(EXTRA_ICON, icon)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_APP_NAME, appName)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_INTENT, intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same component always give the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the new extras, and set replaces any alarm already armed
        // with that PendingIntent, so only the latest schedule stays. RTC does not wake the
        // device: the alarm is delivered on the next wake.
        alarmManager.set(AlarmManager.RTC, time, PendingIntent.getBroadcast(context, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Cancels a scheduled notification and removes a posted one. */
    public static void clear(Context context) {
        // Extras play no part when PendingIntents are compared, so this bare intent finds the one
        // schedule made. FLAG_NO_CREATE returns null instead of creating one when none is pending.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, InAppShopNotification.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            // The PendingIntent itself is cancelled too, so a later FLAG_NO_CREATE lookup finds
            // nothing.
            alarm.cancel();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent showShopIntent = intent.getParcelableExtra(EXTRA_INTENT);
        // Each text extra must hold a valid string resource id: getString with the default 0
        // throws Resources.NotFoundException.
        String title = context.getString(intent.getIntExtra(EXTRA_TITLE, 0));
        String message = context.getString(intent.getIntExtra(EXTRA_MESSAGE, 0));
        String appName = context.getString(intent.getIntExtra(EXTRA_APP_NAME, 0));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26 on; older versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.in_app_shop_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // BigTextStyle lets a long message expand past one line. Auto-cancel removes the
        // notification once it is touched and showShopIntent has been started.
        Notification notification = builder
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setTicker(appName + ": " + title)
                .setContentIntent(showShopIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id means a new offer replaces the previous one and clear can remove it.
        notificationManager.notify(NOTIFICATION_ID, notification);
        RT.on_notify(notificationManager, NOTIFICATION_ID, notification);
    }
}
