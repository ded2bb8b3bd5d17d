/*
 * Sits between the instrumented app and event sending. Each on* entry point walks the registered
 * hooks and keeps those of its kind; click-type hooks must also match an activity and an item id.
 * It builds a Trigger for them, and fire runs each closure under fireLock. send turns a non-null
 * result into LogEntry objects for EventTransmission, replaying stored audience properties first
 * when a new session begins. The state shared across calls is the hook list, the running flag, the
 * firing guard and one time stamp; nothing fires until init sets running.
 */
package com.raldavio.runtime.hooks;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;

import com.raldavio.api.AppInfo;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.UserActionWidget;
import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserInputAction;
import com.raldavio.api.UserLaunchAction;
import com.raldavio.api.UserNotification;
import com.raldavio.api.UserNotificationAction;
import com.raldavio.api.UserTouchAction;
import com.raldavio.api.runtime.Runtime;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.eventdata.UIScene;
import com.raldavio.runtime.eventdata.UISceneWidget;
import com.raldavio.runtime.integrations.RuntimeImpl;
import com.raldavio.runtime.network.AudienceProperties;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.network.LogEntry;
import com.raldavio.runtime.probes.Event;
import com.raldavio.runtime.probes.ProbesController;
import com.raldavio.runtime.state.AppState;
import com.raldavio.runtime.state.AtomicIdentifiers;
import com.raldavio.runtime.state.ProcessState;
import com.raldavio.runtime.util.FileBasedInterProcessShare;
import com.raldavio.runtime.util.MonotonicTimeStamp;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.ScreenUtil;
import com.raldavio.runtime.util.Storage;
import com.raldavio.runtime.util.UUIDUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered hooks and fires them on their triggers. A closure runs through
 * RuntimeImpl.withContext, one at a time whatever the thread, so Api.this_ and Api.hasChanged see
 * its own hook; a closure that throws is logged and the app never sees it. A non-null EventData
 * becomes a LogEntry that goes to EventTransmission while opt-in sending is enabled.
 * <p>
 * The closure's args per trigger: the receiver then the arguments for enter and exception hooks;
 * the Application for application-create, install, update; {window, isKeyboard} for window shown
 * and hidden (the soft keyboard coming and going fires them with the window under it and true);
 * the action, then the view / menu item / parent view, adapter, position and item view for touch
 * and click hooks; {thread, error, fatal} for crashes; {enabled} for opt-in changes; the single
 * object of every other trigger.
 */
public class HookController {

    /**
     * Copy-on-write, so the on* loops can iterate on any thread while addHook appends. No method
     * here removes a hook.
     */
    private static final List<Hook> hooks = new CopyOnWriteArrayList<Hook>();
    /**
     * Closures run one at a time: the context they read through Api lives in the one RuntimeImpl.
     * The same lock makes the get-then-put once-only checks of ProcessState atomic.
     */
    private static final Object fireLock = new Object();
    /**
     * One instance is shared by every send and turns each event's millisecond time into the micros
     * stamp of its LogEntry.
     */
    private static final MonotonicTimeStamp timeStamp = new MonotonicTimeStamp();
    /** Nothing fires before RT.onContext has started the runtime. */
    private static volatile boolean running;
    /**
     * Set while a closure runs (under fireLock): a hook triggered from inside a closure, such as
     * a hooked method the closure calls, is skipped rather than run inside it. A once-only trigger
     * checks it before spending its ProcessState, so a skipped one can fire later.
     */
    private static boolean firing;

    /**
     * What a trigger hands to its hooks besides the closure's args: the event time (0 = now) and
     * what the event is enriched with.
     */
    private static class Trigger {
        final Object[] args;
        /**
         * 0 means now: send uses the current time unless this is positive. at() sets it for events
         * dated in the past, such as install or purchase.
         */
        long timeMillis;
        /**
         * True for touch, input, activity start, launch and notification click. send passes it, or
         * the closure's isUserActive, to the session lookup.
         */
        boolean isSessionStart;
        /**
         * touch and input decide which scene send builds. error becomes the event's exception
         * unless the closure set one.
         */
        UserTouchAction touch;
        UserInputAction input;
        Throwable error;
        boolean isCrash;
        boolean isFatalCrash;

        Trigger(Object... args) {
            this.args = args;
        }
    }

    /**
     * Starts firing. isFirstRun is ProbesController's business (it defines the events then); the
     * once-only triggers keep their own state in ProcessState.
     */
    public static void init(boolean isFirstRun) {
        // volatile, so the on* methods on other threads see the start without taking fireLock.
        running = true;
    }

    /** Registers a hook (ProbesController calls this). */
    public static void addHook(Hook hook) {
        // A null hook is ignored, and a hook added twice fires twice. Registration order is firing
        // order.
        if (hook != null) hooks.add(hook);
    }

    /**
     * Install hooks fire once (at the install time), update hooks once per update of the app (at
     * the last update time), then the application-create and opt-in hooks.
     */
    public static void onApplicationCreate() {
        // Checked here as well, because the once-only branches below spend ProcessState before
        // fire checks running.
        if (!running) return;
        Runtime runtime = RuntimeHolder.get();
        Object app = RT.getApplication();
        // Read once, so every update hook sees the same answer.
        boolean updated = runtime.hasBeenUpdated();
        for (Hook hook : hooks) {
            if (!hook.isOnInstallHook()) continue;
            synchronized (fireLock) {
                // firing is tested first. With && the ProcessState record is not spent while a
                // closure runs and fire would skip the hook, so the hook can still fire later.
                if (!firing && ProcessState.fireOnInstallHookForEvent(hook.getEventName())) {
                    // The event is dated at the install time rather than at this start.
                    fire(hook, at(runtime.getInstallTime(), new Trigger(app)));
                }
            }
        }
        for (Hook hook : hooks) {
            // When the app was not updated, update hooks are skipped entirely and their
            // ProcessState stays untouched.
            if (!hook.isOnUpdateHook() || !updated) continue;
            synchronized (fireLock) {
                if (!firing && ProcessState.fireOnUpdateHookForEvent(hook.getEventName())) {
                    fire(hook, at(runtime.getLastUpdateTime(), new Trigger(app)));
                }
            }
        }
        for (Hook hook : hooks) {
            // Application-create hooks have no once-only state and fire on every call.
            if (hook.isOnApplicationCreateHook()) fire(hook, new Trigger(app));
        }
        onOptInState();
    }

    /**
     * The opt-in state is AppState.optInSendingEnabled(). Each opt-in hook fires at start when the
     * state differs from the one it last fired with (so also on its first start), with args
     * {enabled}. What it last saw is kept in a file per event, shared between processes.
     */
    private static void onOptInState() {
        // Read once for the whole loop.
        boolean enabled = AppState.optInSendingEnabled();
        for (Hook hook : hooks) {
            if (!hook.isOnOptInHook()) continue;
            synchronized (fireLock) {
                // The seen state lives in a file per event name under the no-backup subdirectory
                // optin_seen. The stored text, not memory, is compared, so every process of the
                // app reaches the same answer.
                FileBasedInterProcessShare seen = new FileBasedInterProcessShare(new File(
                        Storage.getNoBackupFilesSubDirectory(RT.getApplication(), "optin_seen"), hook.getEventName()));
                // Example: the file holds "false" and sending is now enabled. "true" differs, so
                // the file is set to "true" and the hook fires with {true}; at the next start both
                // say true and nothing fires. A missing file always fires.
                if (!firing && (!seen.exists() || !Boolean.toString(enabled).equals(seen.get()))) {
                    // Written before firing, so a closure that throws does not make the hook fire
                    // again at the next start.
                    seen.set(Boolean.toString(enabled));
                    fire(hook, new Trigger(enabled));
                }
            }
        }
    }

    /** args[0] is the receiver (null for static methods and constructors), then the arguments. */
    public static void onEnter(long methodId, Object... args) {
        for (Hook hook : hooks) {
            // Matched by the long method hash alone; the hook's activity class and item id play no
            // part here.
            if (hook.isOnEnterHook() && hook.getOnEnterMethodHash() == methodId) fire(hook, new Trigger(args));
        }
    }

    /** args[0] is the receiver (null for static methods and constructors), then the arguments. */
    public static void onThrow(long methodId, Throwable error, Object... args) {
        for (Hook hook : hooks) {
            if (hook.isOnExceptionHook() && hook.getOnExceptionMethodHash() == methodId) {
                // The error goes into the Trigger as well as reaching the closure, so send can
                // attach it when the closure sets no exception.
                Trigger trigger = new Trigger(args);
                trigger.error = error;
                fire(hook, trigger);
            }
        }
    }

    public static void onTouch(UserTouchAction action) {
        for (Hook hook : hooks) {
            // Touch hooks take every touch. touch() marks it a session start and keeps the action
            // for the scene.
            if (hook.isOnTouchHook()) fire(hook, touch(action, new Trigger(action)));
        }
    }

    public static void onClick(UserTouchAction action, View view) {
        for (Hook hook : hooks) {
            // matches checks the hook's activity class and compares its item id with the view's
            // id.
            if (hook.isOnClickHook() && matches(hook, action, idOf(view))) {
                fire(hook, touch(action, new Trigger(action, view)));
            }
        }
    }

    public static void onLongPress(UserTouchAction action, View view) {
        for (Hook hook : hooks) {
            if (hook.isOnLongPressHook() && matches(hook, action, idOf(view))) {
                fire(hook, touch(action, new Trigger(action, view)));
            }
        }
    }

    public static void onMenuItemSelected(UserTouchAction action, MenuItem item) {
        for (Hook hook : hooks) {
            // A null item gives View.NO_ID, which is -1. Only hooks with item id -1, the wildcard,
            // match it.
            if (hook.isOnMenuItemSelectedHook() && matches(hook, action, item == null ? View.NO_ID : item.getItemId())) {
                fire(hook, touch(action, new Trigger(action, item)));
            }
        }
    }

    /** The hook's item id names the list (parentView) or the item view. */
    public static void onItemClick(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
        for (Hook hook : hooks) {
            // Either id may match. Example: a hook with item id 42 matches when the list's id or
            // the tapped row view's id is 42.
            if (hook.isOnItemClickHook() && matches(hook, action, idOf(parentView), idOf(itemView))) {
                fire(hook, touch(action, new Trigger(action, parentView, adapter, position, itemView)));
            }
        }
    }

    public static void onItemLongPress(UserTouchAction action, View parentView, Object adapter, int position, View itemView) {
        for (Hook hook : hooks) {
            if (hook.isOnItemLongPressHook() && matches(hook, action, idOf(parentView), idOf(itemView))) {
                fire(hook, touch(action, new Trigger(action, parentView, adapter, position, itemView)));
            }
        }
    }

    public static void onInput(UserInputAction action) {
        for (Hook hook : hooks) {
            if (hook.isOnInputHook()) {
                Trigger trigger = new Trigger(action);
                // Setting input makes send build the scene from the key action; the trigger also
                // counts as user activity.
                trigger.input = action;
                trigger.isSessionStart = true;
                fire(hook, trigger);
            }
        }
    }

    /** The soft keyboard is a window of its own: window-shown hooks get {window under it, true}. */
    public static void onIMEShown(UserActionWindow window) {
        for (Hook hook : hooks) {
            // true in the args tells the closure this window event is the soft keyboard.
            if (hook.isOnWindowShownHook()) fire(hook, new Trigger(window, true));
        }
    }

    public static void onIMEHidden(UserActionWindow window) {
        for (Hook hook : hooks) {
            if (hook.isOnWindowHiddenHook()) fire(hook, new Trigger(window, true));
        }
    }

    public static void onWindowShown(UserActionWindow window) {
        for (Hook hook : hooks) {
            // false: a real window, not the keyboard.
            if (hook.isOnWindowShownHook()) fire(hook, new Trigger(window, false));
        }
    }

    public static void onWindowHidden(UserActionWindow window) {
        for (Hook hook : hooks) {
            if (hook.isOnWindowHiddenHook()) fire(hook, new Trigger(window, false));
        }
    }

    public static void onActivityCreate(Activity activity) {
        for (Hook hook : hooks) {
            if (hook.isOnActivityCreateHook()) fire(hook, new Trigger(activity));
        }
    }

    public static void onActivityStart(Activity activity) {
        for (Hook hook : hooks) {
            if (hook.isOnActivityStartHook()) {
                Trigger trigger = new Trigger(activity);
                // Starting an activity counts as a session start; creating and stopping one do
                // not.
                trigger.isSessionStart = true;
                fire(hook, trigger);
            }
        }
    }

    public static void onActivityStop(Activity activity) {
        for (Hook hook : hooks) {
            if (hook.isOnActivityStopHook()) fire(hook, new Trigger(activity));
        }
    }

    public static void onLaunch(UserLaunchAction action) {
        for (Hook hook : hooks) {
            if (hook.isOnLaunchHook()) {
                Trigger trigger = new Trigger(action);
                trigger.isSessionStart = true;
                fire(hook, trigger);
            }
        }
    }

    /** An uncaught exception on thread; fatal when it ends the process. */
    public static void onCrash(Thread thread, Throwable error, boolean fatal) {
        for (Hook hook : hooks) {
            if (hook.isCrashHook()) {
                // The error is also the args' second item. The Trigger fields make send attach it
                // and mark the entry as a crash, fatal or not.
                Trigger trigger = new Trigger(thread, error, fatal);
                trigger.error = error;
                trigger.isCrash = true;
                trigger.isFatalCrash = fatal;
                fire(hook, trigger);
            }
        }
    }

    public static void onNotification(UserNotification notification) {
        for (Hook hook : hooks) {
            if (hook.isOnNotificationShownHook()) fire(hook, new Trigger(notification));
        }
    }

    public static void onNotificationClick(UserNotificationAction action) {
        for (Hook hook : hooks) {
            if (hook.isOnNotificationClickHook()) {
                Trigger trigger = new Trigger(action);
                // A notification click counts as a session start; a notification being shown does
                // not.
                trigger.isSessionStart = true;
                fire(hook, trigger);
            }
        }
    }

    /** Once per hook, ever (ProcessState), at the referrer's time. */
    public static void onMarketImpression(long time, MarketReferrer referrer) {
        for (Hook hook : hooks) {
            if (!hook.isOnMarketImpressionHook()) continue;
            synchronized (fireLock) {
                // Same order as the install check: firing is tested first, so a skipped hook keeps
                // its once-only state.
                if (!firing && ProcessState.fireOnMarketImpressionHookForEvent(hook.getEventName())) {
                    fire(hook, at(time, new Trigger(referrer)));
                }
            }
        }
    }

    /** Once per hook, ever (ProcessState), at the click's time. */
    public static void onMarketClick(long time, Market market) {
        for (Hook hook : hooks) {
            if (!hook.isOnMarketClickHook()) continue;
            synchronized (fireLock) {
                if (!firing && ProcessState.fireOnMarketClickHookForEvent(hook.getEventName())) {
                    fire(hook, at(time, new Trigger(market)));
                }
            }
        }
    }

    /**
     * Every start reports all installed apps; the hooks fire once per package, version and
     * signature (ProcessState), at the app's install time.
     */
    public static void onOtherAppInstalled(long time, AppInfo appInfo) {
        // Once-only state is spent only when a hook is there to fire.
        boolean hooked = false;
        // All hooks are scanned before ProcessState is touched. With no other-app hooks registered
        // no install is recorded, so a hook added later still sees the install as new.
        for (Hook hook : hooks) hooked |= hook.isOnOtherAppInstallHook();
        if (!running || !hooked) return;
        synchronized (fireLock) {
            // One ProcessState record per install covers all hooks: the check runs once, and then
            // every other-app-install hook fires, or none does.
            if (firing || !isNewOtherAppInstall(appInfo)) return;
            for (Hook hook : hooks) {
                if (hook.isOnOtherAppInstallHook()) fire(hook, at(time, new Trigger(appInfo)));
            }
        }
    }

    public static void onOtherAppUninstalled(AppInfo appInfo) {
        for (Hook hook : hooks) {
            if (hook.isOnOtherAppUninstallHook()) fire(hook, new Trigger(appInfo));
        }
    }

    public static void onOtherAppImpression(AppInfo appInfo) {
        for (Hook hook : hooks) {
            if (hook.isOnOtherAppImpressionHook()) fire(hook, new Trigger(appInfo));
        }
    }

    public static void onInAppProductImpression(InAppProduct product) {
        for (Hook hook : hooks) {
            if (hook.isOnInAppProductImpressionHook()) fire(hook, new Trigger(product));
        }
    }

    /**
     * Purchases are reported again on every start; the hooks fire once per product, price and
     * currency (ProcessState), at the purchase time.
     */
    public static void onInAppProductPurchase(long time, InAppProduct product) {
        boolean hooked = false;
        // Same pattern as other-app installs: nothing is recorded unless a purchase hook is
        // registered.
        for (Hook hook : hooks) hooked |= hook.isOnInAppProductPurchaseHook();
        if (!running || !hooked) return;
        synchronized (fireLock) {
            // Keyed by product id, price in micros and currency. Example: the same purchase
            // reported again at the next start does not fire, but a different price or currency
            // counts as new.
            if (firing || !ProcessState.fireOnInAppPurchaseHookForEvent(product.getProductId(), product.getPriceInMicros(), product.getCurrencyCode())) {
                return;
            }
            for (Hook hook : hooks) {
                if (hook.isOnInAppProductPurchaseHook()) fire(hook, at(time, new Trigger(product)));
            }
        }
    }

    private static boolean isNewOtherAppInstall(AppInfo appInfo) {
        // With the package not found, -1 and an empty hash are what get recorded.
        long versionCode = -1;
        String signatureHash = "";
        try {
            PackageInfo info = RT.getApplication().getPackageManager()
                    .getPackageInfo(appInfo.getApplicationId(), PackageManager.GET_SIGNATURES);
            //noinspection deprecation
            versionCode = info.versionCode;
            int hash = 0;
            if (info.signatures != null) {
                // An order-dependent hash over the signatures' hashCodes, starting at 0, of which
                // only the hex form is kept. Example: one signature with hashCode 5 gives 31*0+5 =
                // 5, stored as "5".
                for (Signature signature : info.signatures) hash = 31 * hash + signature.hashCode();
            }
            signatureHash = Integer.toHexString(hash);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return ProcessState.fireOnOtherAppInstallHookForEvent(appInfo.getApplicationId(), versionCode, signatureHash);
    }

    /**
     * Click-type hooks: the activity class (null = any) against the action's activity, and the
     * item id (-1 = any) against the given ids.
     */
    private static boolean matches(Hook hook, UserTouchAction action, int... ids) {
        Class<? extends Activity> activityClass = hook.getActivityClass();
        if (activityClass != null) {
            // A touch with no window gives a null activity, which isInstance rejects. A hook tied
            // to an activity therefore never matches such a touch.
            Activity activity = action.getWindow() != null ? action.getActivity() : null;
            if (!activityClass.isInstance(activity)) return false;
        }
        // -1 is the wildcard. Otherwise one of the given ids must equal the hook's item id.
        if (hook.getItemId() == -1) return true;
        for (int id : ids) {
            if (id == hook.getItemId()) return true;
        }
        return false;
    }

    private static int idOf(View view) {
        // A null view maps to View.NO_ID (-1), which never equals a specific item id.
        return view == null ? View.NO_ID : view.getId();
    }

    private static Trigger at(long timeMillis, Trigger trigger) {
        // Sets the time on the same trigger and returns it for chaining.
        trigger.timeMillis = timeMillis;
        return trigger;
    }

    private static Trigger touch(UserTouchAction action, Trigger trigger) {
        trigger.touch = action;
        // Every touch-type trigger is a session start.
        trigger.isSessionStart = true;
        return trigger;
    }

    /** Runs the hook's closure and sends what it makes; nothing here reaches the app. */
    private static void fire(Hook hook, Trigger trigger) {
        // Checked again here, because most on* methods call fire without checking running.
        if (!running) return;
        try {
            synchronized (fireLock) {
                // Java locks are re-entrant: only a trigger raised by the running closure on its
                // own thread reaches this point with firing set and is dropped. Other threads wait
                // on the lock and then run normally.
                if (firing) return;
                EventData data;
                firing = true;
                try {
                    // withContext gives the closure the hook and the args that Api reads while it
                    // runs.
                    data = RuntimeImpl.get().withContext(hook, trigger.args, hook.getClosure());
                } catch (Throwable t) {
                    RuntimeLog.wtf("Hook " + hook.getEventName(), t);
                    // A throwing closure sends nothing; finally still clears firing.
                    return;
                } finally {
                    firing = false;
                }
                // send runs while the lock is still held, after firing has been cleared.
                if (data != null) send(hook.getEvent(), data, trigger);
            }
        } catch (Throwable t) {
            // Anything thrown by send is logged here, so the instrumented app never sees a runtime
            // error.
            RuntimeLog.wtf("Runtime Error", t);
        }
    }

    private static void send(Event event, EventData data, Trigger trigger) {
        // With opt-in sending off, the closure has still run, but nothing is sent or stored, not
        // even audience properties.
        if (!AppState.optInSendingEnabled()) return;
        // The closure's own exception wins. Only when it set none are the trigger's error and its
        // root location filled in.
        if (trigger.error != null && data.exception == null) {
            data.exception = trigger.error;
            data.exceptionRootLocation = RuntimeImpl.get().getExceptionRootLocation(trigger.error);
        }
        if (trigger.isCrash) {
            data.isCrash = true;
            data.isFatalCrash = trigger.isFatalCrash;
        }
        // A scene is built only for touch or input triggers, and only when the closure left none.
        // If building it fails, the failure is logged and the event goes out without a scene.
        if (data.uiScene == null && (trigger.touch != null || trigger.input != null)) {
            try {
                data.uiScene = trigger.touch != null ? getScene(trigger.touch) : getScene(trigger.input);
            } catch (Throwable t) {
                RuntimeLog.wtf("UIScene", t);
            }
        }

        // Example: an install hook keeps the install time set by at(), while a click with 0 gets
        // the current time.
        long timeMillis = trigger.timeMillis > 0 ? trigger.timeMillis : System.currentTimeMillis();
        // The second argument is true when the trigger is a session start or the closure marked
        // the user active.
        AtomicIdentifiers.GetSessionIdResult session = AtomicIdentifiers.getSessionIdForEvent(timeMillis,
                trigger.isSessionStart || data.isUserActive);
        long timestampMicros = timeStamp.getMicros(timeMillis);

        // A new session starts with the audience properties known so far. A backdated session
        // lies before them, so it does not get them.
        if (session.isNewSessionId && !session.isBackdatedSession) {
            // Each stored property is re-sent with its own event id and time and the session's
            // history time, stamped with this event's micros. All of them are queued before the
            // event itself.
            for (AudienceProperties.PropertyEvent property : AudienceProperties.getAll()) {
                EventTransmission.addEvent(newLogEntry(property.eventName, property.params, timestampMicros, session.sessionId,
                        property.eventId, property.time, session.newSessionHistoryTime));
            }
        }

        // A null property id and -1 times mark an ordinary event, not a replayed property.
        LogEntry entry = newLogEntry(event.getName(), data, timestampMicros, session.sessionId, null, -1, -1);
        if (data.isProperty) {
            // Stored only after the replay above, so a property event that opens a new session is
            // not also replayed into that session.
            AudienceProperties.put(entry.eventId, entry.eventName, data, timeMillis);
        }
        EventTransmission.addEvent(entry);
    }

    /**
     * An event as sent, stamped with this app, device and probes. RuntimeLog builds its error
     * reports with it too; it takes no lock and reports nothing itself.
     */
    public static LogEntry newLogEntry(String eventName, EventData data, long timestampMicros, String sessionId,
            String propertyEventId, long propertyEventTime, long recordingStartTime) {
        Runtime runtime = RuntimeHolder.get();
        // A null variant name is sent as an empty string.
        String variantName = RT.getBuildVariantName();
        // Each entry gets a fresh random short id. AudienceProperties.put keys the stored property
        // by it.
        return new LogEntry(UUIDUtil.toShortString(UUID.randomUUID()), eventName, data, timestampMicros,
                ProbesController.getGravityId(), variantName == null ? "" : variantName, runtime.getAppVersionCode(),
                runtime.getAppId(), AtomicIdentifiers.getDeviceId(), sessionId, runtime.getProcessName(),
                propertyEventId, propertyEventTime, recordingStartTime);
    }

    /**
     * The screen, the keyboard, the window (text at its top) and the touched widget (filled), in
     * screen pixels; the touch points are turned from window into screen coordinates.
     */
    private static UIScene getScene(UserTouchAction action) {
        // The base scene holds the screen size, the keyboard height and the window box. The touch
        // points stay -1 when there is no window.
        UIScene scene = getScene(action.getWindow());
        if (action.getWindow() != null) {
            Rect window = ScreenUtil.getScreenRect(action.getWindow());
            // Example: a window at left 0, top 80 and a touch at (100, 200) inside it give the
            // screen point (100, 280).
            scene.touchX = window.left + action.getX1();
            scene.touchY = window.top + action.getY1();
            // A second point is stored only when the gesture moved; a plain tap leaves touchX2 and
            // touchY2 at -1.
            if (action.getX2() != action.getX1() || action.getY2() != action.getY1()) {
                scene.touchX2 = window.left + action.getX2();
                scene.touchY2 = window.top + action.getY2();
            }
        }
        UserActionWidget widget = action.getWidget();
        if (widget != null) {
            // The touched widget is filled, its text is not top-aligned, and it is listed after
            // the window.
            scene.widgets.add(getWidget(ScreenUtil.getScreenRect(widget), true,
                    RuntimeImpl.get().getViewText(widget), false));
        }
        return scene;
    }

    private static UIScene getScene(UserInputAction action) {
        UIScene scene = getScene(action.getWindow());
        // Exactly one of the two key flags is set.
        scene.pressedBackKey = action.isBackKey();
        scene.pressedKey = !action.isBackKey();
        return scene;
    }

    private static UIScene getScene(UserActionWindow window) {
        UIScene scene = new UIScene();
        // Called without arguments, getScreenRect gives the whole screen, whose size becomes the
        // device size.
        Rect screen = ScreenUtil.getScreenRect();
        scene.deviceWidth = screen.width();
        scene.deviceHeight = screen.height();
        scene.imeHeight = RuntimeImpl.get().getIMEHeight();
        scene.isWatch = RuntimeImpl.get().isWatchDevice();
        if (window != null) {
            // The window is an outline, not filled, with its text at the top.
            scene.widgets.add(getWidget(ScreenUtil.getScreenRect(window), false,
                    RuntimeImpl.get().getViewText(window), true));
        }
        return scene;
    }

    private static UISceneWidget getWidget(Rect rect, boolean fill, String text, boolean textAlignTop) {
        UISceneWidget widget = new UISceneWidget();
        widget.x = rect.left;
        widget.y = rect.top;
        // Width and height come from the Rect, so the box matches the rect's edges exactly.
        widget.width = rect.width();
        widget.height = rect.height();
        widget.fill = fill;
        widget.text = text;
        widget.textAlignTop = textAlignTop;
        return widget;
    }
}
