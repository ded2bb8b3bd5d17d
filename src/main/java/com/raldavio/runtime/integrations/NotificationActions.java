/*
 * Tracks which notification action a user picks by linking PendingIntents to files on disk.
 * getActivity tags each activity intent with a random id and remembers the PendingIntent under
 * that id. When a notification is posted, onNotification finds its content, delete and button
 * intents among those remembered and writes one JSON file per id, holding the action name and a
 * snapshot of the notification. When an activity later starts with a tagged intent, onIntent reads
 * that file back and reports the click. The in-memory map lasts only for the process, but the
 * files in the no-backup notifications directory outlive it.
 */
package com.raldavio.runtime.integrations;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NotificationActions {
    /**
     * Maps each random id to the PendingIntent created for it. getActivity adds entries, and a
     * repeated id replaces the earlier entry.
     */
    private static final Map<Integer, PendingIntent> pendingIntents = new HashMap<Integer, PendingIntent>();

    /**
     * Keeps only CharSequence, Integer and Boolean extras, converted to strings; other types such
     * as bitmaps or longs are dropped. Extras are read only from KitKat and the group only from
     * Lollipop; on older versions they stay empty or null.
     */
    private static UserNotification createUserNotification(int id, Notification notification) {
        Map<String, String> extras = new HashMap<String, String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle notificationExtras = notification.extras;
            if (notificationExtras != null) {
                for (String key : notificationExtras.keySet()) {
                    Object value = notification.extras.get(key);

                    if (value instanceof CharSequence) {
                        extras.put(key, value.toString());
                    } else if (value instanceof Integer) {
                        extras.put(key, value.toString());
                    } else if (value instanceof Boolean) {
                        extras.put(key, value.toString());
                    }
                }
            }
        }

        String group = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? notification.getGroup() : null;

        return new UserNotification(RT.getApplication(), id, group, extras);
    }

    /**
     * Stands in for PendingIntent.getActivity. The id extra is added to the caller's intent before
     * the PendingIntent is built, so the launched activity receives it. Options are passed only
     * when present and on Jelly Bean or later.
     */
    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, Bundle options) {
        PendingIntent pending;

        // Drawn from a fresh Random on each call, so ids are not guaranteed unique.
        int id = new Random().nextInt();
        intent.putExtra("RALDAVIO_INTENT_EXTRA", id);

        if (options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            pending = PendingIntent.getActivity(context, requestCode, intent, flags, options);
        } else {
            pending = PendingIntent.getActivity(context, requestCode, intent, flags);
        }

        pendingIntents.put(id, pending);

        RuntimeLog.d("Notifications", "Create PendingIntent " + id);

        return pending;
    }

    private static File getDir() {
        return Storage.getNoBackupFilesSubDirectory(RT.getApplication(), "notifications");
    }

    private static File getFile(int id) {
        return new File(getDir(), String.valueOf(id));
    }

    /**
     * Searches linearly using PendingIntent.equals and returns the first matching entry. Null
     * means the intent was not created through getActivity.
     */
    private static Integer getPendingIntentId(PendingIntent pending) {
        for (Map.Entry<Integer, PendingIntent> entry : pendingIntents.entrySet()) {
            if (entry.getValue().equals(pending)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Reads the file saveAction wrote for this id. Keys other than name, id, group and extras are
     * skipped, and missing keys keep their defaults: null name and group, id 0 and no extras. A
     * missing or unreadable file returns null, which onIntent treats as not a notification launch.
     */
    private static UserNotificationAction loadAction(Activity activity, int id) {
        try {
            File file = getFile(id);

            String actionName = null;
            int notificationId = 0;
            String notificationGroup = null;
            Map<String, String> notificationExtras = new HashMap<String, String>();

            JsonReader json = new JsonReader(new FileReader(file));

            json.beginObject();

            while (json.hasNext()) {
                String name = json.nextName();

                if (name.equals("name")) {
                    if (json.peek() == JsonToken.NULL) {
                        json.nextNull();
                    } else {
                        actionName = json.nextString();
                    }
                } else if (name.equals("id")) {
                    notificationId = (int) json.nextLong();
                } else if (name.equals("group")) {
                    if (json.peek() == JsonToken.NULL) {
                        json.nextNull();
                    } else {
                        notificationGroup = json.nextString();
                    }
                } else if (name.equals("extras")) {
                    json.beginObject();

                    while (json.hasNext()) {
                        // Reads extras values as strings, matching how saveAction writes them.
                        notificationExtras.put(json.nextName(), json.nextString());
                    }

                    json.endObject();
                } else {
                    json.skipValue();
                }
            }

            json.endObject();
            json.close();

            return new UserNotificationAction(new UserNotification(RT.getApplication(), notificationId, notificationGroup, notificationExtras), activity, actionName);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean onIntent(Activity activity, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // An intent without the extra yields -1, which loads nothing unless a file was saved
            // under that id.
            int id = intent.getExtras().getInt("RALDAVIO_INTENT_EXTRA", -1);

            UserNotificationAction action = loadAction(activity, id);

            if (action != null) {
                RuntimeLog.d("Notifications", "Load action " + action.getName() + " for " + id);

                // Returning true tells the caller the intent came from a tracked notification
                // action.
                HookController.onNotificationClick(action);

                return true;
            }
        }

        return false;
    }

    /**
     * Saves a separate file for the content intent, the delete intent and each action button that
     * was created through getActivity; untracked intents are skipped. The notification itself is
     * reported in every case, and the tag argument is not used.
     */
    public static void onNotification(String tag, int id, Notification notification) {
        UserNotification userNotification = createUserNotification(id, notification);

        PendingIntent contentPending = notification.contentIntent;
        if (contentPending != null) {
            Integer pendingId = getPendingIntentId(contentPending);

            if (pendingId != null) {
                saveAction(pendingId, userNotification, UserNotificationAction.CONTENT_ACTION_NAME);
            }
        }

        PendingIntent deletePending = notification.deleteIntent;
        if (deletePending != null) {
            Integer deleteId = getPendingIntentId(deletePending);

            if (deleteId != null) {
                saveAction(deleteId, userNotification, UserNotificationAction.DELETE_ACTION_NAME);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Notification.Action[] actions = notification.actions;

            if (actions != null) {
                for (Notification.Action action : actions) {
                    Integer pendingId = getPendingIntentId(action.actionIntent);

                    if (pendingId != null) {
                        // A button without a title is saved with a null name, which loadAction
                        // reads back as null.
                        saveAction(pendingId, userNotification, action.title == null ? null : action.title.toString());
                    }
                }
            }
        }

        HookController.onNotification(userNotification);
    }

    /**
     * Overwrites any earlier file for the same id, so the last notification posted with a given
     * PendingIntent wins. Write errors are ignored and leave that action untracked.
     */
    private static void saveAction(Integer id, UserNotification userNotification, String actionName) {
        try {
            RuntimeLog.d("Notifications", "Save action " + actionName + " as " + id);

            File file = getFile(id);

            // Creates the notifications directory on first use, because FileWriter does not create
            // parent directories.
            file.getParentFile().mkdirs();

            JsonWriter w = new JsonWriter(new FileWriter(file));
            w.beginObject();

            w.name("name").value(actionName);

            w.name("id").value(userNotification.getId());
            w.name("group").value(userNotification.getGroup());

            w.name("extras");
            w.beginObject();

            for (Map.Entry<String, String> e : userNotification.getExtras().entrySet()) {
                w.name(e.getKey()).value(e.getValue());
            }

            w.endObject();

            w.endObject();

            w.close();
        } catch (IOException e) {
            // IGNORED
        }
    }
}
