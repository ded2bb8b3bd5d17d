/*
 * Robolectric tests of when the runtime starts, of the Api's answers about the app, the device and
 * the names it gives objects, of the session ids AtomicIdentifiers assigns to events, and of
 * FileBasedInterProcessLock. reset() clears runtime state before each test and between stages
 * inside one. getStatic and setStatic reach private static fields by name: one to see whether the
 * runtime started, others to move session clocks back without waiting.
 */
package com.raldavio.runtime;

import static com.raldavio.runtime.RuntimeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.jalnetra.weartracker.R;
import com.jalnetra.weartracker.sensors.PhoneBarometer;
import com.raldavio.api.Api;
import com.raldavio.api.InAppProduct;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.runtime.integrations.RuntimeImpl;
import com.raldavio.runtime.state.AtomicIdentifiers;
import com.raldavio.runtime.state.AtomicIdentifiers.GetSessionIdResult;
import com.raldavio.runtime.util.FileBasedInterProcessLock;
import com.raldavio.runtime.util.Storage;
import com.raldavio.runtime.util.UUIDUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiAndSessionsTest {
    private static final String PROCESS = "com.jalnetra.weartracker";
    /**
     * 60,000 ms.
     */
    private static final long MINUTE = 60 * 1000L;

    @Before
    public void setUp() {
        reset();
    }

    private static void onContext() {
        RT.onContext(app(), GRAVITY_ID, "release", PROCESS, true, false, null, ".*", NO_SERVER);
    }

    @Test
    public void onContextStartsOnlyWithInternetAndNoGoneFile() throws Exception {
        // Fixed so that the device id read after a successful start can be compared with it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1c3");
        NotificationManager notifications = app().getSystemService(NotificationManager.class);

        onContext(); // no INTERNET, not a developer: off, no notice
        // runningApplication stays null whenever the start is refused.
        assertNull(getStatic(RT.class, "runningApplication"));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue("no channel until a notice is shown", notifications.getNotificationChannels().isEmpty());

        reset();
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        onContext(); // no INTERNET, a developer: off, with the warning
        assertNull(getStatic(RT.class, "runningApplication"));
        Notification warning = shadowOf(notifications).getNotification(1278935723);
        assertEquals("raldavio requires INTERNET permission", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel exists only now, because it is created when a notice is posted.
        assertNotNull(notifications.getNotificationChannel(warning.getChannelId()));
        // Cleared so that the later stages run as a non-developer build again.
        app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        reset();
        // With permissions granted, only the gone file can stop the start in this stage.
        grantPermissions();
        Storage.init(PROCESS);
        File gone = Storage.getGoneFilePath(app(), NO_SERVER);
        assertTrue(gone.createNewFile());
        onContext(); // the events server said this project is gone: off
        assertNull(getStatic(RT.class, "runningApplication"));
        assertNull(AtomicIdentifiers.getDeviceId());
        // No bound service shows that the start stopped before reaching billing.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());

        reset();
        assertTrue(gone.delete());
        onContext();
        assertSame(app(), getStatic(RT.class, "runningApplication"));
        assertEquals(PROCESS, Api.getAppId());
        assertEquals("d3v1c3", AtomicIdentifiers.getDeviceId());
        // The last step of the start (InAppBilling) ran: every init before it did too.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
    }

    @Test
    public void apiTellsAboutTheAppAndTheDeviceAndNamesObjects() throws Exception {
        start(null, NO_SERVER);
        PackageManager pm = app().getPackageManager();
        // Changed after the start, and the Api reflects the new values at call time, as the
        // following assertions show.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(PROCESS);
        info.versionName = "2.5";
        info.versionCode = 25;
        info.firstInstallTime = info.lastUpdateTime = 1000L;
        // Install and update time are both 1000, so hasBeenUpdated is false; moving the update to
        // 5000 makes it true.
        assertEquals("Wear Tracker 2.5 25 release 1000 false", Api.getAppName() + " " + Api.getAppVersionName() + " "
                + Api.getAppVersionCode() + " " + Api.getBuildVariantName() + " " + Api.getInstallTime() + " " + Api.hasBeenUpdated());
        info.lastUpdateTime = 5000L;
        assertEquals("5000 true", Api.getLastUpdateTime() + " " + Api.hasBeenUpdated());
        // Accepts up to one minute of difference for the time that passes while the test runs.
        assertEquals(System.currentTimeMillis() - 1000L, Api.getTimeSinceInstall(), MINUTE);

        ActivityManager am = app().getSystemService(ActivityManager.class);
        // For the name PROCESS + ":sync", getProcessName gives "sync" and isMainProcess false; for
        // the plain name it gives an empty string and true.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PROCESS + ":sync", android.os.Process.myPid(), null);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        assertEquals("sync false", Api.getProcessName() + " " + Api.isMainProcess());
        process.processName = PROCESS;
        assertEquals(" true true", Api.getProcessName() + " " + Api.isMainProcess() + " " + Api.isMainThread());
        AtomicReference<Boolean> elsewhere = new AtomicReference<>();
        // Asked from another thread, isMainThread is false; join waits at most 10 s.
        Thread thread = new Thread(() -> elsewhere.set(Api.isMainThread()));
        thread.start();
        thread.join(10000);
        assertEquals(Boolean.FALSE, elsewhere.get());

        for (String feature : new String[]{"android.hardware.sensor.barometer", "android.software.webview", "android.hardware.camera"}) {
            shadowOf(pm).addSystemAvailableFeature(feature(feature));
        }
        assertFalse(Api.isWatchDevice());
        shadowOf(pm).addSystemAvailableFeature(feature("android.hardware.type.watch"));
        assertTrue(Api.isWatchDevice());
        // Names are listed without their "android.hardware." prefix, each followed by a space; the
        // software feature is left out.
        assertEquals("barometer camera type.watch ", Api.getDeviceFeaturesText());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 × 2^30 = 3,221,225,472 bytes.
        memory.totalMem = 3L << 30;
        shadowOf(am).setMemoryInfo(memory);
        assertEquals(3L << 30, Api.getDeviceTotalMemory());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        // At xxhdpi the density is 3.0, so 640 dp become 1920 px and 360 dp become 1080 px; the
        // text is height x width / density.
        assertEquals("1920x1080/3.0", Api.getDisplayMetricsText());

        // An id of -1 and an id with no resource both give "unknown".
        assertEquals("app_name unknown unknown", Api.getResourceEntryName(R.string.app_name) + " "
                + Api.getResourceEntryName(-1) + " " + Api.getResourceEntryName(0x7f0effff));

        Market store = new Market("com.android.vending");
        // The referrer prints utm_source/utm_medium.
        assertEquals("newsletter/cpc", new MarketReferrer(store, "utm_source=newsletter&utm_medium=cpc").toString());
        assertEquals("full_version", new InAppProduct(store, "full_version", false, 990000L, "EUR").toString());
        assertEquals("class java.lang.String", Api.getIdentifier(String.class));

        // A throwable is named by its deepest cause, at the first frame in the app's own code.
        Class.forName(PhoneBarometer.class.getName()); // its static block reports it as a user class
        // The first frame is in java.io and the second in the app's class, so the name uses the
        // cause's type and that second frame; the message text never appears.
        IOException cause = new IOException("secret");
        cause.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.io.FileInputStream", "open", null, 1),
                new StackTraceElement(PhoneBarometer.class.getName(), "onSensorChanged", null, 2)});
        assertEquals("java.io.IOException in " + PhoneBarometer.class.getName() + ".onSensorChanged",
                Api.getIdentifier(new RuntimeException(cause)));

        // A string resource (the app's or a library's) or a probe string is named; other text only shaped.
        assertEquals("app_name", Api.getIdentifier("Wear Tracker"));
        assertEquals("xmas_offer_notification_text", Api.getIdentifier(app().getString(com.jalnetra.googleapis.R.string.xmas_offer_notification_text)));
        assertEquals("Wear Tracker", Api.getAnonymizedText("Wear Tracker"));
        // Text that matches no string is shaped: upper-case letters become A, lower-case a, digits
        // 0, and spaces and punctuation stay, so "Call Bob" becomes "Aaaa Aaa".
        assertEquals("Aaaa Aaa aa 000-0000!", Api.getIdentifier("Call Bob at 555-1234!"));
        assertEquals("Aaaa Aaa aa 000-0000!", Api.getAnonymizedText("Call Bob at 555-1234!"));
        assertNull(Api.getAnonymizedText(null));
        // Once registered as a probe string, the text comes back unchanged from both methods.
        RuntimeImpl.get().setProbesStrings(Collections.singletonList("Go Premium"));
        assertEquals("Go Premium Go Premium", Api.getIdentifier("Go Premium") + " " + Api.getAnonymizedText("Go Premium"));
    }

    @Test
    public void eventsWithinFifteenMinutesShareASession() throws Exception {
        start(null, NO_SERVER);
        long now = System.currentTimeMillis();
        // The session file holds the current session UUID in text form and is shared by the app's
        // processes.
        File file = new File(Storage.getNoBackupFilesDir(app()), "sessionid.txt");
        GetSessionIdResult first = AtomicIdentifiers.getSessionIdForEvent(now, true);
        assertTrue(first.isNewSessionId && !first.isBackdatedSession);
        assertEquals(now, first.newSessionStartTime);
        // The event's short id is the UUID stored in the file, in UUIDUtil's 22-character form.
        assertEquals(UUIDUtil.toShortString(UUID.fromString(new String(Files.readAllBytes(file.toPath()), "UTF-8"))), first.sessionId);

        // Ten minutes on: the same session, and the session file is touched for other processes.
        idleFor(10, file);
        GetSessionIdResult second = AtomicIdentifiers.getSessionIdForEvent(System.currentTimeMillis(), false);
        assertTrue(first.sessionId.equals(second.sessionId) && !second.isNewSessionId);
        // The file's modification time is now recent, which tells other processes the session is
        // alive.
        assertTrue(file.lastModified() > now - MINUTE);

        // Idle here for 20 minutes, but another process kept its session going: it is taken over.
        idleFor(20, null);
        UUID otherProcesses = UUID.randomUUID();
        // Writing gives the file a modification time newer than lastKnownSessionFileTimestamp, so
        // the runtime rereads it and adopts that id instead of starting a session.
        Files.write(file.toPath(), otherProcesses.toString().getBytes("UTF-8"));
        GetSessionIdResult adopted = AtomicIdentifiers.getSessionIdForEvent(System.currentTimeMillis(), false);
        assertTrue(UUIDUtil.toShortString(otherProcesses).equals(adopted.sessionId) && !adopted.isNewSessionId);

        // Idle everywhere for 20 minutes: a new session.
        idleFor(20, file);
        GetSessionIdResult third = AtomicIdentifiers.getSessionIdForEvent(System.currentTimeMillis(), true);
        assertTrue(third.isNewSessionId && !third.sessionId.equals(adopted.sessionId));

        // Events far from now get backdated sessions, grouped by 15 minutes of event time.
        long past = now - 2 * 24 * 60 * MINUTE;
        GetSessionIdResult backdated = AtomicIdentifiers.getSessionIdForEvent(past, false);
        assertTrue(backdated.isBackdatedSession && backdated.isNewSessionId);
        // Backdated sessions report a start time of 0.
        assertEquals(0, backdated.newSessionStartTime);
        assertNotEquals(third.sessionId, backdated.sessionId);
        // 10 minutes after the backdated event falls in the same 15-minute group; 60 minutes after
        // starts another.
        GetSessionIdResult near = AtomicIdentifiers.getSessionIdForEvent(past + 10 * MINUTE, false);
        assertTrue(backdated.sessionId.equals(near.sessionId) && !near.isNewSessionId);
        GetSessionIdResult other = AtomicIdentifiers.getSessionIdForEvent(past + 60 * MINUTE, false);
        assertTrue(other.isNewSessionId && !other.sessionId.equals(backdated.sessionId));
        // Backdated sessions leave the current session unchanged.
        assertEquals(third.sessionId, AtomicIdentifiers.getSessionIdForEvent(System.currentTimeMillis(), false).sessionId);

        // An unreadable session file gives the nil id from then on, never a new session.
        idleFor(20, null);
        // Text that cannot be parsed as a UUID makes the session id NIL rather than a new session.
        Files.write(file.toPath(), "garbage".getBytes("UTF-8"));
        GetSessionIdResult failed = AtomicIdentifiers.getSessionIdForEvent(System.currentTimeMillis(), true);
        assertTrue(UUIDUtil.toShortString(UUIDUtil.NIL).equals(failed.sessionId) && !failed.isNewSessionId);
    }

    private static FeatureInfo feature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        return feature;
    }

    /** As if this process (with the session file: every process) was last active minutes ago. */
    private static void idleFor(int minutes, File sessionFile) {
        // For example 20 minutes make 1,200,000 ms before now.
        long then = System.currentTimeMillis() - minutes * MINUTE;
        setStatic(AtomicIdentifiers.class, "sessionLastActiveTime", then);
        if (sessionFile != null) {
            assertTrue(sessionFile.setLastModified(then));
            // Set to the same time as the file, so the runtime does not take the file's new
            // modification time for another process's write.
            setStatic(AtomicIdentifiers.class, "lastKnownSessionFileTimestamp", then);
        }
    }

    @Test
    public void fileLockLetsReadersTogetherAndAWriterAlone() throws Exception {
        File lockFile = new File(app().getFilesDir(), "test.lock");
        FileBasedInterProcessLock readerA = new FileBasedInterProcessLock(lockFile, true);
        FileBasedInterProcessLock readerB = new FileBasedInterProcessLock(lockFile, true);
        FileBasedInterProcessLock writer = new FileBasedInterProcessLock(lockFile, false);
        readerA.lock();
        readerB.lock();
        AtomicReference<Object> writerResult = new AtomicReference<>();
        // The writer runs on its own thread, because lock() blocks the caller while readers hold
        // the lock.
        Thread thread = new Thread(() -> {
            try {
                writer.lock();
                writerResult.set("locked");
                writer.unlock();
            } catch (Throwable t) {
                writerResult.set(t);
            }
        });
        thread.start();
        // readerB still holds the shared lock, so the writer must end up waiting on the Holder.
        readerA.unlock();
        long deadline = System.currentTimeMillis() + 10000;
        while (thread.isAlive() && thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) Thread.sleep(1);
        assertNull("the writer waits for the last reader", writerResult.get());
        assertEquals(Thread.State.WAITING, thread.getState());
        // The last reader out releases the file lock and notifyAll wakes the writer.
        readerB.unlock();
        thread.join(10000);
        assertEquals("locked", writerResult.get());
        // This would block if the writer's unlock had not released the file lock.
        readerA.lock(); // and the file lock is free again
        readerA.unlock();
    }
}
