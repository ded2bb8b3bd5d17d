/*
 * Starts three things in this order. First RT.onContext, with the probes class name, the
 * "[a-z]+Hooks" method filter and the events endpoint string. Then the shop, whose constructor
 * already starts billing and a purchase check. Then the watch connection, built with a phone
 * barometer.
 */
package com.jalnetra.weartracker;

import android.app.Application;

import com.jalnetra.weartracker.sensors.PhoneBarometer;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.raldavio.runtime.RT;

/**
 * The example app's Application: starts the runtime the way an instrumented app does, with its
 * probes class and the events endpoint from its settings, then its shop and its watch link.
 */
public class WearTrackerApplication extends Application {
    public static final long PROBES_BUILD_TIME = 1734220800000L;

    @Override
    public void onCreate() {
        super.onCreate();
        RT.onContext(this, PROBES_BUILD_TIME, "release", getPackageName(), true, false,
                WearTrackerProbes.class.getName(), "[a-z]+Hooks", getString(R.string.events_endpoint));
        new WearTrackerShop(this);
        new Connection(this, new PhoneBarometer()).connect();
    }
}
