/*
 * Runs the example app end to end in one Robolectric test. HostedApplication prepares the device
 * before the app's own startup. run() then taps the shop button, waits for the purchase screen,
 * serves a watch's barometer request and reads back what the events server collected. The static
 * server is the state both share: HostedApplication.onCreate starts it, and run() reads and stops
 * it. Work the app posts to the main thread only happens when idle() drains the main looper, so
 * each step that should let the app react is followed by it.
 */
package com.jalnetra.weartracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandIn;
import com.jalnetra.wearlibrary.standin.WearDataLayer;
import com.raldavio.runtime.network.EventTransmission;
import com.raldavio.stubs.EventsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * The start: runs the example app under Robolectric, the Android host here, with the events server
 * stand-in on 127.0.0.1 where the app's settings point; uses the app as a person and a watch would
 * and prints what the server received. Run with {@code mvn -q -B test -Dtest=ExampleHost}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostedApplication.class)
public class ExampleHost {
    /**
     * Static because the application's onCreate starts it and the test method later reads and
     * stops it, both in the same JVM.
     */
    private static final EventsServer server = new EventsServer();

    /**
     * The device's part, done before the app starts: it grants the manifest's permissions, puts
     * Play billing (the stand-in, with the app's product in its catalogue, no purchases) and a
     * barometer on the device, and runs the events server.
     */
    public static class HostedApplication extends WearTrackerApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate so the app's own startup already sees them.
            shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
            InAppBillingStandIn billing = new InAppBillingStandIn();
            // The price in micros works out as 1990000 / 1000000 = 1.99 EUR, matching the shown
            // "1,99 €". The id starts with full_unlock_key, so the billing class counts a purchase
            // of it as this app's full version.
            billing.addProduct("full_unlock_key_special_50_percent_off", "inapp", "Full version", "1,99 €", 1990000L, "EUR");
            // Any bindService call with exactly this action and package is answered with the
            // billing object. That is the intent GooglePlayInAppBillingService builds from
            // BILLING_ACTION and BILLING_PACKAGE.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), billing);
            // Lets a package manager feature check find a barometer; the sensor itself is only
            // added to the sensor manager in run().
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
            // Listens on the port of the app's events_endpoint string, and starts before
            // super.onCreate hands that endpoint to RT.onContext.
            server.start(Uri.parse(getString(R.string.events_endpoint)).getPort());
            // Done before super.onCreate so any package info read during the app's startup already
            // carries the signature.
            sign();
            super.onCreate();
        }

        /** The app as installed: signed with a certificate of its own, made by the JDK's keytool. */
        private void sign() {
            try {
                File store = File.createTempFile("example", ".p12");
                // createTempFile only reserves a unique name; the empty file is removed so keytool
                // creates the keystore at that path itself instead of finding an empty file.
                store.delete();
                // waitFor blocks until keytool has finished, which the load below needs. The exit
                // code is not read, so a keytool failure surfaces as an exception from the load or
                // from getCertificate.
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                        "-storepass", "example", "-alias", "app", "-dname", "CN=Wear Tracker", "-keyalg", "RSA").start().waitFor();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keys.load(in, "example".toCharArray());
                } finally {
                    // The keystore file is removed whether or not loading succeeded.
                    store.delete();
                }
                PackageInfo app = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Replaces the package's signatures with the one generated certificate, then
                // reinstalls the package so later getPackageInfo calls return it.
                app.signatures = new Signature[] {new Signature(keys.getCertificate("app").getEncoded())};
                shadowOf(getPackageManager()).installPackage(app);
            } catch (Exception e) {
                // Any failure here aborts the application's start.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs every task queued on the main looper, including those the billing worker posts there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the view's centre: a view at window position (10, 20) that is 100 wide and 40 high is
     * touched at (60, 40). Both events go through the root view so normal touch dispatch finds the
     * target. idle() then runs the click the view posts on the up event.
     */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // A person opens the app and taps "Open shop": the store's purchase screen comes up.
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            ViewGroup content = screen.get().findViewById(android.R.id.content);
            // The content frame's first child is MainActivity's LinearLayout, and that layout's
            // first child is the Open shop button.
            tap(((ViewGroup) content.getChildAt(0)).getChildAt(0));
            // The buy intent is fetched on the billing worker and the screen is started from a
            // main-thread post. So this polls every 20 ms, draining the looper each time, for at
            // most 10 seconds, until the activity has recorded a startIntentSenderForResult call.
            for (long end = System.currentTimeMillis() + 10000; shadowOf(screen.get()).getLastIntentSenderRequest() == null; ) {
                assertTrue("the purchase screen did not start", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }

            // A watch asks for one barometer reading and gets it.
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // Registered with the sensor manager so that any listener the app has added for
            // pressure receives the event sent below.
            Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
            shadowOf(sensors).addSensor(pressure);
            WearDataLayer.Node watch = WearDataLayer.get(app).connectNode("watch-1");
            // The payload is the single byte 1; idle() runs whatever handling of the message was
            // queued on the main looper before the reading is sent.
            watch.sendMessage("/altimeter_enable", new byte[] {1});
            idle();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                    .setValues(new float[] {1013.25f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Waits up to 5000 ms for the reply. The payload is read as a float, then a long, so
            // the sender must write the pressure first and then the timestamp in nanoseconds.
            WearDataLayer.Message reading = watch.poll(5000);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(reading.data));
            System.out.println("watch received " + reading.path + ": " + in.readFloat() + " hPa at " + in.readLong() + " ns");

            // Walks the activity through pause, stop and destroy; idle() runs what those steps
            // post.
            screen.pause().stop().destroy();
            idle();

            // What the events server received, once the app has sent it.
            EventTransmission.flush(10000);
            List<JSONObject> events = server.events();
            StringBuilder names = new StringBuilder();
            // Joins the eventName of every received event into one printed line.
            for (JSONObject event : events) {
                names.append(' ').append(event.optString("eventName"));
            }
            System.out.println("events server received " + events.size() + " events:" + names);
            assertTrue("the server received no events", !events.isEmpty());
        } finally {
            // Stopped in finally so a failed assertion still closes the server.
            server.stop();
        }
    }
}
