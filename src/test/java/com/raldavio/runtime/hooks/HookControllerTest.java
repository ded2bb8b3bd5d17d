/*
 * Drives HookController through a started runtime and through its static entry points, with a
 * recording EventTransmissionStrategy catching every LogEntry instead of the network. Each test
 * resets the runtime statics and TestProbes.fired. It then starts with TestProbes (every method,
 * or only those matching hook.*), or with no probes and hooks added by hand. The checks cover
 * start-up triggers across mimicked restarts, enter and exception hooks on PhoneBarometer, session
 * and audience-property fields in the sent JSON, click matching with its UI scene, once-only
 * triggers and crash reports.
 */
package com.raldavio.runtime.hooks;

import android.app.Activity;
import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.widget.Button;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.weartracker.sensors.PhoneBarometer;
import com.raldavio.api.Api;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.UserActionWidget;
import com.raldavio.api.UserActionWindow;
import com.raldavio.api.UserTouchAction;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.RuntimeTestSupport;
import com.raldavio.runtime.integrations.CodeController;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.runtime.network.EventTransmissionStrategy;
import com.raldavio.runtime.network.LogEntry;
import com.raldavio.runtime.probes.Event;
import com.raldavio.runtime.state.AtomicIdentifiers;
import com.raldavio.runtime.state.ProcessState;
import com.raldavio.runtime.util.FileBasedInterProcessShare;
import com.raldavio.runtime.util.ReflectionUtil;
import com.raldavio.runtime.util.ScreenUtil;
import com.raldavio.runtime.util.Storage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.raldavio.runtime.RuntimeTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HookControllerTest {
    /**
     * Filled by the strategy that setUp installs; a CopyOnWriteArrayList, so reading it while
     * entries are added never throws ConcurrentModificationException.
     */
    private final List<LogEntry> sent = new CopyOnWriteArrayList<LogEntry>();

    @Before
    public void setUp() {
        // reset must come first: it installs the production strategy, which the recording one
        // below then replaces.
        RuntimeTestSupport.reset();
        TestProbes.fired.clear();
        RuntimeTestSupport.setStatic(EventTransmission.class, "eventTransmissionStrategy", new EventTransmissionStrategy() {
            @Override public void init(String endpoint) {
            }

            @Override public void add(LogEntry event) {
                // The runtime's own error reports (a failing closure here) are not the hooks' events.
                if (!"runtime_error".equals(event.eventName)) sent.add(event);
            }

            // Reports success at once, so a flush by the runtime never blocks the test.
            @Override public boolean flush(long maxMillisToWait) {
                return true;
            }
        });
    }

    /**
     * Unlike RuntimeTestSupport.start, passes "hook.*" as the method filter, so the probe methods
     * whose names don't match are never called.
     */
    private static void startFiltered() {
        RuntimeTestSupport.grantPermissions();
        RT.onContext(app(), RuntimeTestSupport.GRAVITY_ID, "release", "com.jalnetra.weartracker", true, false,
                TestProbes.class.getName(), "hook.*", RuntimeTestSupport.NO_SERVER);
    }

    /**
     * With no bytes the stream is empty: the tests expect the /altimeter_enable path to throw
     * EOFException on it, while /altimeter_disable returns normally.
     */
    private static Connection.MessageInputStream message(byte... bytes) {
        return new Connection.MessageInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void probesRegisterAtStartAndStartUpHooksFire() throws Exception {
        startFiltered();
        // A first start on fresh files counts as an install, fires the application-create hook,
        // and reports the opt-in as true, in that order.
        assertEquals(Arrays.asList("install", "app_create", "opt_in true"), TestProbes.fired);
        // Registering the enter hook puts its method hash in the active set that instrumented code
        // checks.
        assertTrue(CodeController.activeOnEnterMethodHashes.contains(TestProbes.ON_MESSAGE_RECEIVED));
        // The update event is defined as soon as its hook registers, even though it did not fire
        // on this start.
        assertTrue(ProcessState.isDefined(new Event("update")));
        // The probe string in hookBarometer's list comes back from getAnonymizedText unchanged.
        assertEquals("Barometer on", Api.getAnonymizedText("Barometer on"));
        // Members named as instrumentation names them: owner, name, descriptor.
        assertEquals(PhoneBarometer.class.getDeclaredMethod("onAccuracyChanged", Sensor.class, int.class),
                ReflectionUtil.getMethod("com/jalnetra/weartracker/sensors/PhoneBarometer onAccuracyChanged (Landroid/hardware/Sensor;I)V"));

        // The next start after an update: no second install, one update.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // lastUpdateTime one minute (60000 ms) after firstInstallTime makes the next start count
        // as an update.
        info.lastUpdateTime = info.firstInstallTime + 60000;
        TestProbes.fired.clear();
        // A reset keeps the files, so the restarted runtime does not count a second install.
        RuntimeTestSupport.reset();
        startFiltered();
        assertEquals(Arrays.asList("update", "app_create"), TestProbes.fired);

        // Nothing new, but the opt-in has run out.
        new FileBasedInterProcessShare(new File(Storage.getNoBackupFilesDir(app()), "optin")).set("0");
        TestProbes.fired.clear();
        RuntimeTestSupport.reset();
        startFiltered();
        // With "0" written to the optin file, the opt-in hook fires with false; no update fires,
        // since lastUpdateTime has not changed again.
        assertEquals(Arrays.asList("app_create", "opt_in false"), TestProbes.fired);
    }

    @Test
    public void methodHooksFireWithReceiverAndArguments() throws Exception {
        // Initialised before the runtime starts and the hooks register.
        PhoneBarometer barometer = new PhoneBarometer();
        RuntimeTestSupport.start(TestProbes.class, RuntimeTestSupport.NO_SERVER);
        // Drops the start-up hooks' records, so only the method hooks' records are checked.
        TestProbes.fired.clear();

        barometer.init(app(), null);
        // Neither init nor onAccuracyChanged has a hook, so nothing is recorded or sent.
        barometer.onAccuracyChanged(null, 3);
        assertTrue(TestProbes.fired.isEmpty());
        assertTrue(sent.isEmpty());

        barometer.onMessageReceived("node1", "/altimeter_disable", message());
        // "true" shows that Api.this_ returned this barometer as args[0]; the node and path follow
        // as args[1] and args[2].
        assertEquals(Collections.singletonList("enter true node1 /altimeter_disable"), TestProbes.fired);
        try {
            // The enter hook fires before the body throws, then the exception hook fires, and the
            // EOFException still reaches the caller.
            barometer.onMessageReceived("node2", "/altimeter_enable", message());
            fail();
        } catch (EOFException expected) {
        }
        assertEquals(Arrays.asList("enter true node1 /altimeter_disable", "enter true node2 /altimeter_enable",
                "throw true /altimeter_enable"), TestProbes.fired);
        // The last sent entry comes from the exception hook and names the exception class in its
        // exception field.
        assertTrue(sent.get(sent.size() - 1).toJsonObject().getString("exception").contains(EOFException.class.getName()));
    }

    @Test
    public void eventsBecomeLogEntriesWithSessionAndProperties() throws Exception {
        RuntimeTestSupport.start(TestProbes.class, RuntimeTestSupport.NO_SERVER);
        PhoneBarometer barometer = new PhoneBarometer();
        barometer.onConnected();
        // onConnected sends exactly one entry, from the closure that returns EventData; the
        // start-up closures returned null and sent nothing.
        assertEquals(1, sent.size());
        JSONObject json = sent.get(0).toJsonObject();
        assertEquals("watch_connected", json.getString("eventName"));
        assertEquals("connected", json.getJSONArray("params").getJSONObject(0).getString("key"));
        assertTrue(json.getJSONArray("params").getJSONObject(0).getJSONObject("value").getBoolean("booleanValue"));
        assertEquals(Long.toString(RuntimeTestSupport.GRAVITY_ID), json.getString("probesTimestamp"));
        assertEquals(app().getPackageName(), json.getString("applicationId"));
        String session = json.getString("sessionId");
        // Both the session id and the event id are 22 characters long.
        assertEquals(22, session.length());
        assertEquals(22, json.getString("eventId").length());

        barometer.onMessageReceived("node1", "/altimeter_disable", message());
        LogEntry property = sent.get(1);
        // The enter hook set isProperty, so its entry is an audience property in the same session
        // as the one before.
        assertTrue(property.toJsonObject().getBoolean("isAudienceProperty"));
        assertEquals(session, property.sessionId);

        // Fifteen minutes on, a new session starts with the stored property.
        File sessionFile = new File(Storage.getNoBackupFilesDir(app()), "sessionid.txt");
        // The session file's time is pushed 20 minutes (1,200,000 ms) back, and the in-memory
        // activity time is cleared as well, so neither one keeps the old session alive.
        assertTrue(sessionFile.setLastModified(System.currentTimeMillis() - 20 * 60 * 1000));
        RuntimeTestSupport.setStatic(AtomicIdentifiers.class, "sessionLastActiveTime", 0L);
        sent.clear();
        barometer.onConnected();
        // The new session first sends the stored property again, with propertyEventId pointing to
        // the first entry's eventId, and then watch_connected in the same new session.
        assertEquals(2, sent.size());
        JSONObject again = sent.get(0).toJsonObject();
        assertEquals("barometer_message", again.getString("eventName"));
        assertEquals(property.eventId, again.getString("propertyEventId"));
        assertNotEquals(session, again.getString("sessionId"));
        assertTrue(again.has("recordingStartTimestamp"));
        assertEquals("watch_connected", sent.get(1).eventName);
        assertEquals(again.getString("sessionId"), sent.get(1).sessionId);

        // Opted out: nothing leaves.
        new FileBasedInterProcessShare(new File(Storage.getNoBackupFilesDir(app()), "optin")).set("0");
        sent.clear();
        barometer.onConnected();
        barometer.onMessageReceived("node1", "/altimeter_disable", message());
        // Once opted out, neither the enter hook nor the connected hook sends anything.
        assertTrue(sent.isEmpty());
    }

    /**
     * A null activity class or an item id of -1 matches any click, as the "any" hook shows; with
     * fails set, the closure throws instead of returning data.
     */
    private static Hook click(String name, Class<? extends Activity> activityClass, int itemId, final boolean fails) {
        return new Hook(new Event(name)).setOnClick(activityClass, itemId, new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                if (fails) throw new IllegalStateException("probe bug");
                return new EventData();
            }
        });
    }

    @Test
    public void clickHooksMatchActivityAndItemAndGetTheScene() throws Exception {
        // A probes class that is missing leaves no hooks; the runtime runs on.
        RuntimeTestSupport.grantPermissions();
        // The probes class name does not resolve to a class, yet the call returns, leaving the
        // hook list empty for the hand-added hooks.
        RT.onContext(app(), RuntimeTestSupport.GRAVITY_ID, "release", "p", true, false, "com.example.NoProbes", ".*", RuntimeTestSupport.NO_SERVER);
        assertTrue(((List<?>) RuntimeTestSupport.getStatic(HookController.class, "hooks")).isEmpty());
        for (Hook hook : new Hook[]{click("failing", null, -1, true), click("any", null, -1, false),
                click("other_activity", ListActivity.class, -1, false), click("this_button", Activity.class, 42, false),
                click("other_button", null, 43, false)}) {
            HookController.addHook(hook);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setId(42);
        activity.setContentView(button);
        UserActionWindow window = new UserActionWindow(activity, UserActionWindow.ACTIVITY_TYPE, activity.getWindow().getDecorView());
        UserTouchAction action = new UserTouchAction(window, new UserActionWidget(button, 0, null), UserTouchAction.CLICK_KIND, 10, 20, 10, 20);

        // The failing closure's error is sent as runtime_error, which the recording strategy
        // drops. Of the rest, only "any" and "this_button" match the activity and button id 42,
        // and they are sent in the order they were added.
        HookController.onClick(action, button);
        assertEquals(2, sent.size());
        assertEquals("any", sent.get(0).eventName);
        assertEquals("this_button", sent.get(1).eventName);
        JSONObject scene = new JSONObject(sent.get(1).toJsonObject().getString("uiScene"));
        Rect windowRect = ScreenUtil.getScreenRect(window);
        // The touch is at 10,20 within the window, and the scene reports it in screen terms,
        // offset by the window's left and top.
        assertEquals(windowRect.left + 10, scene.getInt("touchX"));
        assertEquals(windowRect.top + 20, scene.getInt("touchY"));
        assertEquals(2, scene.getJSONArray("widgets").length());
        assertTrue(scene.getJSONArray("widgets").getJSONObject(1).getBoolean("fill"));
    }

    @Test
    public void onceOnlyTriggersFireOnceAtTheirTime() throws Exception {
        // No probes class is given, so the only hooks are the ones added below.
        RuntimeTestSupport.start(null, RuntimeTestSupport.NO_SERVER);
        HookClosure send = new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                return new EventData();
            }
        };
        HookController.addHook(new Hook(new Event("impression")).setOnMarketImpression(send));
        HookController.addHook(new Hook(new Event("purchase")).setOnInAppProductPurchase(send));
        HookController.addHook(new Hook(new Event("crash")).setOnCrash(send));
        long anHourAgo = System.currentTimeMillis() - 3600 * 1000;
        MarketReferrer referrer = new MarketReferrer(new Market("com.android.vending"), "utm_source=web");
        InAppProduct product = new InAppProduct(new Market("com.android.vending"), "pro", false, 990000, "EUR");
        // Each trigger is called twice with the same values, yet only one entry each is sent.
        for (int i = 0; i < 2; i++) {
            HookController.onMarketImpression(anHourAgo, referrer);
            HookController.onInAppProductPurchase(anHourAgo + 1, product);
        }
        assertEquals(2, sent.size());
        // timestampMicros is the given time in milliseconds times 1000, so anHourAgo ms becomes
        // anHourAgo × 1000 µs.
        assertEquals(Long.toString(anHourAgo * 1000), sent.get(0).toJsonObject().getString("timestampMicros"));
        assertEquals(Long.toString((anHourAgo + 1) * 1000), sent.get(1).toJsonObject().getString("timestampMicros"));

        HookController.onCrash(Thread.currentThread(), new IllegalStateException("boom"), true);
        JSONObject crash = sent.get(2).toJsonObject();
        assertTrue(crash.getBoolean("isCrash"));
        assertTrue(crash.getBoolean("isFatalCrash"));
        assertEquals("boom", new JSONObject(crash.getString("exception")).getString("message"));

        // The app's own frame in the exception comes before a cause that has none.
        try {
            new PhoneBarometer().onMessageReceived("node1", "/altimeter_enable", message());
            fail();
        } catch (EOFException e) {
            // initCause returns the same EOFException, now with a cause that has no PhoneBarometer
            // frame.
            HookController.onCrash(Thread.currentThread(), e.initCause(new IllegalStateException("closed")), false);
        }
        JSONObject root = new JSONObject(sent.get(3).toJsonObject().getString("exception"));
        assertEquals(PhoneBarometer.class.getName(), root.getJSONObject("exceptionRootLocation").getString("className"));
        assertEquals(EOFException.class.getName(), root.getString("exceptionRootClassName"));
    }
}
