/*
 * Runs the event runtime under Robolectric against local EventsServer instances and checks the
 * path from probe hooks and EventTransmission.addEvent to the server's list of received events.
 * Each test starts from RuntimeTestSupport.reset() and gets its servers through server(), which
 * records them so that tearDown stops them. Network state is driven by changing the shadow
 * ConnectivityManager and broadcasting CONNECTIVITY_ACTION. The tests expect flush(millis) to
 * return true once queued events were accepted, and false while the server is down, answers gone
 * or the device is offline. Received events are compared field by field with what
 * LogEntry.toJsonObject() yields for the same data.
 */
package com.raldavio.runtime.network;

import static com.raldavio.runtime.RuntimeTestSupport.PROJECT_KEY;
import static com.raldavio.runtime.RuntimeTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.RuntimeTestSupport;
import com.jalnetra.weartracker.sensors.PhoneBarometer;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.probes.Event;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;
import com.raldavio.stubs.EventsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTransmissionTest {

    /**
     * Every server started by server() lands here, so tearDown can stop it even when a test fails
     * midway and its port does not stay bound into the next test.
     */
    private final List<EventsServer> servers = new ArrayList<EventsServer>();

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
    }

    @After
    public void tearDown() {
        for (EventsServer server : servers) server.stop();
    }

    /**
     * Port 0 binds any free port. Passing the port of an earlier endpoint brings a server back at
     * the same address, which the first test needs after stopping its first server.
     */
    private EventsServer server(int port) {
        EventsServer server = new EventsServer();
        servers.add(server);
        server.start(port);
        return server;
    }

    /**
     * Builds an entry whose params stress JSON encoding: a string with a non-ASCII letter, quotes
     * and a newline, Long.MAX_VALUE (which a double cannot hold exactly), a fractional double and
     * a boolean. It also sets the revenue and outcome fields.
     */
    private static LogEntry event(String name) {
        EventData params = new EventData();
        params.paramsMap.put("text", ParamValue.stringValue("caf\u00e9 \"quoted\"\n"));
        params.paramsMap.put("count", ParamValue.longValue(Long.MAX_VALUE));
        params.paramsMap.put("ratio", ParamValue.doubleValue(0.25));
        params.paramsMap.put("on", ParamValue.booleanValue(true));
        params.revenueMicros = 990000;
        params.revenueCurrency = "EUR";
        params.isOutcome = true;
        return new LogEntry("id-" + name, name, params, 1734000000000123L, RuntimeTestSupport.GRAVITY_ID,
                "release", 1, "com.jalnetra.weartracker", "device", "session", "", null, -1, -1);
    }

    /**
     * sendBroadcast only queues the intent on the main looper. Idling the shadow looper delivers
     * it to the registered receivers before this returns, so callers can assert right after.
     */
    private static void connectivityChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for at most 10 s and returns whatever has arrived by then. A shortfall
     * therefore fails on the caller's size check rather than inside this method.
     */
    private static List<JSONObject> awaitEvents(EventsServer server, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (server.events().size() < count && System.currentTimeMillis() < deadline) Thread.sleep(20);
        return server.events();
    }

    /** The app's probes: an event when the app starts and one when the watch link connects. */
    public static class Probes {
        /**
         * Reuses the params of event(name) and sets summary to the name. The probe's output and
         * the expectation built in assertIntact thus come from the same data.
         */
        static EventData data(String name) {
            EventData data = event(name).params;
            data.summary = name;
            return data;
        }

        public static Hook hookStart() {
            return new Hook(new Event("app_start")).setOnApplicationCreate((event, args) -> data("app_start"));
        }

        /**
         * The first test expects this event after calling new PhoneBarometer().onConnected().
         */
        public static Hook hookConnected() {
            return new Hook(new Event("watch_connected")).setOnEnter(938181329121390395L, -934094209693106375L,
                    (event, args) -> data("watch_connected"));
        }
    }

    /**
     * new JSONObject(source, keys) copies only those listed keys that exist. Both sides are built
     * by walking the same key array, so they hold the same fields in the same order and their
     * strings can be compared whole; per-entry fields such as ids and times are left out.
     */
    private static void assertIntact(String name, JSONObject received) throws Exception {
        assertEquals(name, received.getString("eventName"));
        String[] keys = {"params", "summary", "isOutcome", "revenueMicros", "revenueCurrency", "isCrash"};
        assertEquals(new JSONObject(new LogEntry(Probes.data(name)).toJsonObject(), keys).toString(),
                new JSONObject(received, keys).toString());
        // probesTimestamp travels as a string and must equal RuntimeTestSupport.GRAVITY_ID in
        // string form.
        assertEquals(String.valueOf(RuntimeTestSupport.GRAVITY_ID), received.getString("probesTimestamp"));
    }

    @Test
    public void eventsReachTheServerIntactAndWaitWhileItIsDown() throws Exception {
        EventsServer server = server(0);
        String endpoint = server.endpoint(PROJECT_KEY);
        // app_start comes from the application-create hook during start, so flush should deliver
        // exactly that one event.
        RuntimeTestSupport.start(Probes.class, endpoint);
        assertTrue(EventTransmission.flush(10000));
        assertEquals(1, server.events().size());
        assertIntact("app_start", server.events().get(0));

        // With the server stopped, the watch_connected event cannot be delivered. flush must
        // therefore return false, and the event must stay queued.
        server.stop();
        new PhoneBarometer().onConnected();
        assertFalse(EventTransmission.flush(10000));

        // The replacement server listens on the old port, so the endpoint the runtime holds works
        // again. The connectivity broadcast prompts the resend, and awaitEvents waits because
        // delivery happens off this thread.
        EventsServer back = server(new java.net.URL(endpoint).getPort());
        connectivityChanged();
        List<JSONObject> received = awaitEvents(back, 1);
        assertEquals(1, received.size());
        assertIntact("watch_connected", received.get(0));
        // A true flush at this point shows that nothing is left queued.
        assertTrue(EventTransmission.flush(1000));
    }

    @Test
    public void goneAnswerWritesGoneFileAndNextStartStaysOff() throws Exception {
        EventsServer server = server(0);
        // Every POST for this key now gets 410 Gone.
        server.setGone(PROJECT_KEY);
        String endpoint = server.endpoint(PROJECT_KEY);
        RuntimeTestSupport.start(Probes.class, endpoint);
        assertFalse(EventTransmission.flush(10000));
        // The gone answer makes flush fail and leaves a gone file, keyed by the endpoint, in app
        // storage.
        assertTrue(Storage.getGoneFilePath(app(), endpoint).exists());

        // After a reset, a new start with the same endpoint still records the application but
        // leaves runningApplication null: the gone file keeps the runtime off.
        RuntimeTestSupport.reset();
        RuntimeTestSupport.start(Probes.class, endpoint);
        assertEquals(app(), RT.getApplication());
        assertNull(RuntimeTestSupport.getStatic(RT.class, "runningApplication"));
    }

    @Test
    public void nothingIsTriedOfflineAndEverythingGoesInOrderWhenConnected() throws Exception {
        EventsServer server = server(0);
        // With a null probes class no hook events are produced; the exact count asserted below
        // proves that only the added events are sent.
        RuntimeTestSupport.start(null, server.endpoint(PROJECT_KEY));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored later; setting it to null makes the
        // device look offline.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // Two full batches plus five needs at least three POSTs, so order must hold across batch
        // boundaries and not only within one batch.
        int count = ProductionEventTransmissionStrategy.MAX_BATCH * 2 + 5;
        for (int i = 0; i < count; i++) EventTransmission.addEvent(event("e" + i));
        // While offline, flush gives up without any request reaching the server.
        assertFalse(EventTransmission.flush(10000));
        assertEquals(0, server.events().size());

        // A connectivity broadcast while still offline must not trigger any sending.
        connectivityChanged();
        assertEquals(0, server.events().size());
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected);
        connectivityChanged();
        List<JSONObject> received = awaitEvents(server, count);
        assertEquals(count, received.size());
        // Events e0 to e(count-1) must arrive in the order they were added.
        for (int i = 0; i < count; i++) assertEquals("e" + i, received.get(i).getString("eventName"));
        assertTrue(EventTransmission.flush(1000));
    }

    @Test
    public void runtimeErrorsAreReportedOnceWithTheRecentLog() throws Exception {
        EventsServer server = server(0);
        RuntimeTestSupport.start(null, server.endpoint(PROJECT_KEY));
        for (int i = 0; i < 1000; i++) RuntimeLog.d("Tag", "line " + i);
        // One wtf with an exception yields a runtime_error event. Its summary is the tag, isCrash
        // is false, and its first param holds the recent log.
        RuntimeLog.wtf("Boom", new IllegalStateException("broken"));
        assertTrue(EventTransmission.flush(10000));
        JSONObject report = server.events().get(0);
        assertEquals("runtime_error", report.getString("eventName"));
        assertEquals("Boom", report.getString("summary"));
        assertFalse(report.getBoolean("isCrash"));
        assertEquals(IllegalStateException.class.getName(),
                new JSONObject(report.getString("exception")).getString("exceptionClassName"));
        String log = report.getJSONArray("params").getJSONObject(0).getJSONObject("value").getString("stringValue");
        assertTrue(log.length() <= 5000);
        assertTrue(log.endsWith("D/Tag: line 999"));
        assertFalse(log.contains("line 0\n"));

        // A failure while reporting is not reported again.
        final int[] adds = {0};
        // This strategy calls wtf itself and then throws from add. The test keeps running after
        // that, which shows that neither the nested report nor the thrown exception escapes
        // RuntimeLog.wtf.
        RuntimeTestSupport.setStatic(EventTransmission.class, "eventTransmissionStrategy", new EventTransmissionStrategy() {
            @Override public void init(String endpoint) { }
            @Override public void add(LogEntry event) {
                adds[0]++;
                RuntimeLog.wtf("Again", new RuntimeException("while reporting"));
                throw new IllegalStateException("add failed");
            }
            @Override public boolean flush(long maxMillisToWait) { return true; }
        });
        RuntimeLog.wtf("Boom", new IllegalStateException("broken"));
        // One add only: the wtf raised inside add did not start a second report.
        assertEquals(1, adds[0]);
        RuntimeLog.wtf("Boom", new IllegalStateException("broken"));
        // The next wtf is reported again, so the guard covers only the report in progress, not
        // later ones.
        assertEquals(2, adds[0]);
    }
}
