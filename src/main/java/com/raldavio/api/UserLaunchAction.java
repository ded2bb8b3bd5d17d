/*
 * Immutable wrapper around the activity a launch opens. It is the single arg of launch hooks, and
 * toString delegates to the runtime's getIdentifier.
 */
package com.raldavio.api;

import android.app.Activity;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

/**
 * A launch of the app into an activity.
 */
@Keep
public class UserLaunchAction {
    private final Activity activity;

    public UserLaunchAction(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
