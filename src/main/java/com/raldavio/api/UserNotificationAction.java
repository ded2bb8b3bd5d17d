/*
 * Pairs a notification with an activity and the name of the action taken on it; toString comes
 * from the runtime identifier.
 */
package com.raldavio.api;

import android.app.Activity;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class UserNotificationAction {
    /**
     * Reserved values for name. The constructor does not check name against them and stores any
     * string.
     */
    public static final String DELETE_ACTION_NAME = "__DELETE";
    public static final String CONTENT_ACTION_NAME = "__CONTENT";

    private final Activity activity;
    private final UserNotification notification;
    private final String name;

    public UserNotificationAction(UserNotification notification, Activity activity, String name) {
        super();
        this.notification = notification;
        this.name = name;
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getName() {
        return name;
    }

    public UserNotification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
