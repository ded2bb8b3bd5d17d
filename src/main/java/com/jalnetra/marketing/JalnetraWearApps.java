/*
 * A fixed in-code list of the watch apps, each with its collection, answering three questions:
 * which listed app this context is, which apps share its collection (its flat bundle), and every
 * listed package id. Every method walks the same unmodifiable APPS list in its order and builds a
 * fresh result on each call.
 */
package com.jalnetra.marketing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Jalnetra watch apps, as plain data shipped with the code. Each app belongs to a collection;
 * the flat bundle of an app is every app of its collection, bought at one price. The apps share
 * their purchases with each other (see InAppShop.getInAppPurchaseExposingPackageNames).
 */
public class JalnetraWearApps {

    /** One listed app. */
    public static class App {
        /** The app's package name (application id). */
        public final String id;
        /** The collection whose flat bundle includes the app. */
        public final String collection;

        App(String id, String collection) {
            this.id = id;
            this.collection = collection;
        }
    }

    /**
     * Every listed app is in this one collection, so each flat bundle holds all four apps.
     */
    private static final String OUTDOOR = "Outdoor";

    /**
     * Order matters: getFlatBundleApps and getAllAppIds return apps in this order.
     */
    private static final List<App> APPS = Collections.unmodifiableList(Arrays.asList(
            new App("com.jalnetra.weartracker", OUTDOOR),
            new App("com.jalnetra.wearaltimeter", OUTDOOR),
            new App("com.jalnetra.wearcompass", OUTDOOR),
            new App("com.jalnetra.wearweather", OUTDOOR)));

    /** The apps of this app's collection, this app included; empty when this app is not listed. */
    public static List<App> getFlatBundleApps(Context context) {
        // Example: from the compass app, thisApp is its entry with collection Outdoor. All four
        // entries match, the compass included.
        List<App> apps = new ArrayList<App>();
        App thisApp = getThisApp(context);
        if (thisApp != null) {
            for (App app : APPS) {
                if (app.collection.equals(thisApp.collection)) {
                    apps.add(app);
                }
            }
        }
        // A new list on each call, so callers may change it without touching APPS.
        return apps;
    }

    /** The listed app whose id is the context's package name, or null when it is not listed. */
    public static App getThisApp(Context context) {
        String packageName = context.getPackageName();
        for (App app : APPS) {
            if (app.id.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /** The ids of every listed app. */
    public static Set<String> getAllAppIds() {
        // LinkedHashSet keeps list order and drops duplicate ids. sendBroadcast in
        // InAppPurchasesChangedReceiver iterates it.
        Set<String> ids = new LinkedHashSet<String>();
        for (App app : APPS) {
            ids.add(app.id);
        }
        return ids;
    }
}
