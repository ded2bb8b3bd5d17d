package com.jalnetra.marketing;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The Jalnetra watch apps. SKELETON: to be written.
 */
public class JalnetraWearApps {
    public static class App {
        public String collection;
    }

    public static List<App> getFlatBundleApps(Context context) {
        return Collections.emptyList();
    }

    public static App getThisApp(Context context) {
        return null;
    }

    public static Set<String> getAllAppIds() {
        return Collections.emptySet();
    }
}
