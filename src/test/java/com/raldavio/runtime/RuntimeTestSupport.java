/*
 * Resets and starts the runtime for Robolectric tests. The Robolectric sandbox keeps classes
 * initialised between tests, so reset uses reflection, through setStatic and getStatic, to restore
 * the static state of many runtime classes: controllers, identifiers, transmission, logging,
 * billing, window and input tracking. start then grants the network permissions and calls
 * RT.onContext with fixed values. Each test calls reset before start in its @Before. A test may
 * call reset again partway through to mimic a fresh process over the same files.
 */
package com.raldavio.runtime;

import android.app.Application;

import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.integrations.RuntimeImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * The host's part in tests: starts the runtime the way an instrumented app's Application does,
 * after clearing what an earlier test left in the runtime's static state.
 */
public class RuntimeTestSupport {
    /**
     * Passed to RT.onContext as the gravity id; the hook tests expect it back, as a decimal
     * string, in each sent entry's probesTimestamp.
     */
    public static final long GRAVITY_ID = 1734000000000L;
    public static final String PROJECT_KEY = "testproject";

    /** An endpoint that nothing listens on; tests that send pass a server's endpoint instead. */
    public static final String NO_SERVER = "http://127.0.0.1:9/v1/events/" + PROJECT_KEY;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants the permissions on the Robolectric shadow of the test application, so they are
     * already held when RT.onContext runs.
     */
    public static void grantPermissions() {
        Shadows.shadowOf(app()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    /** Grants the manifest's permissions and starts the runtime with the given probes class. */
    public static void start(Class<?> probes, String endpoint) {
        grantPermissions();
        // The pattern ".*" lets every method name of the probes class qualify, while the hook
        // tests' startFiltered narrows it to "hook.*"; a null probes class is passed on as a null
        // name.
        RT.onContext(app(), GRAVITY_ID, "release", "com.jalnetra.weartracker", true, false,
                probes == null ? null : probes.getName(), ".*", endpoint);
    }

    /**
     * setAccessible lets private fields be written, and a missing field becomes an AssertionError
     * that fails the test with the cause. A value of the wrong type throws
     * IllegalArgumentException, which is not caught here.
     */
    public static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver works because the field is static; a boxed value such as false or
            // 0L is unboxed into a primitive field.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the live object held in the field, which is why reset can clear collections in place
     * through it.
     */
    public static Object getStatic(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The JVM's default uncaught-exception handler (may be null), saved by the first reset. */
    private static Thread.UncaughtExceptionHandler[] jvmDefaultHandler;

    /** Call first in each test's @Before. */
    public static void reset() {
        // The application and runtime references go first, so the next RT.onContext finds neither
        // left over from an earlier test.
        setStatic(RT.class, "currentApplication", null);
        setStatic(RT.class, "runningApplication", null);
        setStatic(RuntimeImpl.class, "runtime", null);
        RuntimeHolder.set(null);

        // --- hooks, probes and code controller ---
        ((java.util.List<?>) getStatic(com.raldavio.runtime.hooks.HookController.class, "hooks")).clear();
        setStatic(com.raldavio.runtime.hooks.HookController.class, "running", false);
        // 0L rather than null: the field is a primitive long, and field.set would reject null.
        setStatic(com.raldavio.runtime.probes.ProbesController.class, "gravityId", 0L);
        for (String hashes : new String[]{"activeOnEnterMethodHashes", "activeOnThrowMethodHashes", "onEnterContainerHashes", "onThrowContainerHashes"}) {
            ((java.util.Set<?>) getStatic(com.raldavio.runtime.integrations.CodeController.class, hashes)).clear();
        }
        // Classes stay initialised in the sandbox: switch their toggles off again.
        for (Object clazz : ((java.util.Set<?>) getStatic(com.raldavio.runtime.integrations.CodeController.class, "instrumentedClasses")).toArray()) {
            // toArray takes a snapshot to loop over, and the set itself is kept: only each class's
            // own static toggles go back to false.
            setStatic((Class<?>) clazz, "$ON_ENTER_TOGGLE", false);
            setStatic((Class<?>) clazz, "$ON_THROW_TOGGLE", false);
        }
        // The opt-in share lives in each test's own files.
        ((java.util.Map<?, ?>) getStatic(com.raldavio.runtime.state.AppState.class, "shares")).clear();


        // --- api and utilities ---
        // AtomicIdentifiers names its lock file after the running app when its class loads.
        setStatic(RT.class, "currentApplication", app());
        // The object fields take null, while the time fields below are primitive longs and take
        // 0L.
        for (String name : new String[]{"currentSessionId", "lastBackdateSessionId", "deviceId", "currentSessionRes"}) {
            setStatic(com.raldavio.runtime.state.AtomicIdentifiers.class, name, null);
        }
        for (String name : new String[]{"sessionLastActiveTime", "lastKnownSessionFileTimestamp", "lastBackdatedEventTime"}) {
            setStatic(com.raldavio.runtime.state.AtomicIdentifiers.class, name, 0L);
        }
        setStatic(com.raldavio.runtime.state.AtomicIdentifiers.class, "sessionIdIOFailure", false);
        // AtomicIdentifiers has loaded by now, so the application reference set for it goes back
        // to null as at the start.
        setStatic(RT.class, "currentApplication", null);
        setStatic(com.raldavio.runtime.util.AudienceUtil.class, "isDev", null);

        // --- event transmission ---
        setStatic(com.raldavio.runtime.network.EventTransmission.class, "eventTransmissionStrategy",
                new com.raldavio.runtime.network.ProductionEventTransmissionStrategy());
        setStatic(com.raldavio.runtime.util.RuntimeLog.class, "isProduction", false);
        ((java.util.Collection<?>) getStatic(com.raldavio.runtime.util.RuntimeLog.class, "crashLog")).clear();
        // Zeroed together with the crashLog clear just above.
        setStatic(com.raldavio.runtime.util.RuntimeLog.class, "crashLogChars", 0);


        // --- notifications, billing, referrer, other apps, crashes ---
        ((java.util.Map<?, ?>) getStatic(com.raldavio.runtime.integrations.NotificationActions.class, "pendingIntents")).clear();
        Class<?> billing = com.raldavio.runtime.integrations.InAppBilling.class;
        Object billingExecutor = getStatic(billing, "executor");
        // shutdownNow interrupts the earlier test's billing tasks before the field is nulled, so
        // none of them runs on into this test.
        if (billingExecutor != null) ((java.util.concurrent.ExecutorService) billingExecutor).shutdownNow();
        for (String name : new String[] {"inAppBillingService", "serviceConnection", "executor", "buyIntent", "buyIntentProductId"}) setStatic(billing, name, null);
        ((java.util.Map<?, ?>) getStatic(billing, "skuDetails")).clear();
        // The crash handler that RT.onContext chains goes; the JVM's own default comes back.
        if (jvmDefaultHandler == null) jvmDefaultHandler = new Thread.UncaughtExceptionHandler[] {Thread.getDefaultUncaughtExceptionHandler()};
        // The one-element array tells a saved null handler apart from nothing saved yet. Without
        // it, a JVM default of null would be read again on the next reset, and that read would
        // pick up the handler the previous start installed.
        Thread.setDefaultUncaughtExceptionHandler(jvmDefaultHandler[0]);


        // --- windows, touches, input ---
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "shownWindows", new java.util.ArrayList<>());
        // These fields get fresh collections of the type each one holds rather than a clear.
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "activityWindows", new java.util.HashMap<>());
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "startedActivities", new java.util.HashSet<>());
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "relaunching", false);
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "popupInterceptors", new java.util.WeakHashMap<>());
        setStatic(com.raldavio.runtime.integrations.GlobalWindowManager.class, "watchedEditTexts", new java.util.WeakHashMap<>());
        setStatic(com.raldavio.runtime.integrations.WindowUserInteractionIntercept.class, "wrappers", new java.util.HashMap<>());
        setStatic(com.raldavio.runtime.integrations.WindowUserInteractionIntercept.class, "onGoingInput", false);
        setStatic(com.raldavio.runtime.integrations.WindowUserInteractionIntercept.class, "IMEIsOpen", false);
        setStatic(com.raldavio.runtime.integrations.WindowUserInteractionIntercept.class, "IMEHeight", 0);

        // --- watch link and shop ---
        setStatic(com.jalnetra.marketing.InAppShop.class, "instance", null);
        com.jalnetra.wearlibrary.standin.WearDataLayer.reset();
    }
}
