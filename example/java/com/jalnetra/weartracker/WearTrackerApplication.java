package com.jalnetra.weartracker;

import android.app.Application;

import com.raldavio.runtime.RT;

/**
 * The example app's Application: starts the runtime the way an instrumented app does, with its
 * probes class and the events endpoint from its settings.
 */
public class WearTrackerApplication extends Application {
    public static final long PROBES_BUILD_TIME = 1734220800000L;

    @Override
    public void onCreate() {
        super.onCreate();
        RT.onContext(this, PROBES_BUILD_TIME, "release", getPackageName(), true, false,
                WearTrackerProbes.class.getName(), "on[A-Z].*", getString(R.string.events_endpoint));
    }
}
