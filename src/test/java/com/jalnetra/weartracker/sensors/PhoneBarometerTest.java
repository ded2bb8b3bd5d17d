/*
 * Robolectric tests of PhoneBarometer serving pressure readings to watch nodes. Setup gives the
 * device a barometer and connects a Connection with the barometer as its handler. Nodes from the
 * data layer then send ENABLE and DISABLE messages. reading() pushes a sensor event to registered
 * listeners, and readings() decodes what each node received. A one-byte ENABLE payload of 1 asks
 * for a single reading and 0 asks for continuous readings; the sensor listener stays registered
 * only while some node still wants data.
 */
package com.jalnetra.weartracker.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.standin.WearDataLayer;
import com.raldavio.runtime.RuntimeTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The barometer served to watches over the phone's Connection, watches driven through the data layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBarometerTest {
    private static final String ENABLE = "/altimeter_enable";
    private static final String DISABLE = "/altimeter_disable";

    private SensorManager sensors;
    private Sensor pressure;
    private PhoneBarometer barometer;
    private WearDataLayer layer;

    @Before
    public void setUp() {
        RuntimeTestSupport.reset();
        // Both the feature flag and a pressure sensor are declared, so the barometer finds a
        // sensor to listen to.
        shadowOf(RuntimeTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
        sensors = (SensorManager) RuntimeTestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        barometer = new PhoneBarometer();
        new Connection(RuntimeTestSupport.app(), barometer).connect();
        layer = WearDataLayer.get(RuntimeTestSupport.app());
    }

    /**
     * Asserts delivery, then drains the main looper so the barometer has handled the message
     * before the next step.
     */
    private static void send(WearDataLayer.Node node, String path, byte... payload) {
        assertTrue(node.sendMessage(path, payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The timestamp is in nanoseconds and reaches the node unchanged.
     */
    private void reading(float hPa, long nanos) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[] {hPa}).setTimestamp(nanos).build());
    }

    /** What the node received, as "pressure@timestamp". */
    private static List<String> readings(WearDataLayer.Node node) throws Exception {
        List<String> readings = new ArrayList<>();
        for (WearDataLayer.Message message : node.takeReceived()) {
            assertEquals("/altimeter_send", message.path);
            // Each message is a big-endian float followed by a long, 12 bytes in all; for example
            // 1013.25f and 42 give "1013.25@42". Requiring zero bytes left rejects longer
            // payloads.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.data));
            readings.add(in.readFloat() + "@" + in.readLong());
            assertEquals(0, in.available());
        }
        return readings;
    }

    @Test
    public void enableOnceSendsOneReadingAndReleasesTheSensor() throws Exception {
        WearDataLayer.Node watch = layer.connectNode("watch");
        send(watch, ENABLE, (byte) 1);
        assertTrue(shadowOf(sensors).hasListener(barometer, pressure));

        reading(1013.25f, 42L);
        assertEquals(Arrays.asList("1013.25@42"), readings(watch));
        // After the single reading the listener is removed altogether, so the next event reaches
        // no node.
        assertFalse(shadowOf(sensors).hasListener(barometer));
        reading(1000f, 43L);
        assertEquals(Arrays.asList(), readings(watch));
    }

    @Test
    public void continuousReadingsUntilDisableAndEachNodeServedOnItsOwn() throws Exception {
        WearDataLayer.Node a = layer.connectNode("a");
        WearDataLayer.Node b = layer.connectNode("b");
        send(a, ENABLE, (byte) 0);
        send(b, ENABLE, (byte) 1);
        reading(1000f, 1L);
        reading(1001f, 2L);
        // a asked for continuous readings and gets both; b asked for one and gets only the first.
        assertEquals(Arrays.asList("1000.0@1", "1001.0@2"), readings(a));
        assertEquals(Arrays.asList("1000.0@1"), readings(b));

        // b switches to continuous, then a leaves: b keeps the sensor on
        send(b, ENABLE, (byte) 0);
        send(a, DISABLE);
        reading(1002f, 3L);
        assertEquals(Arrays.asList(), readings(a));
        assertEquals(Arrays.asList("1002.0@3"), readings(b));

        send(b, DISABLE);
        assertFalse(shadowOf(sensors).hasListener(barometer));
        reading(1003f, 4L);
        assertEquals(Arrays.asList(), readings(b));
    }

    @Test
    public void unknownPathsAndBadPayloadsAreIgnoredAndALeftNodeIsSkipped() throws Exception {
        WearDataLayer.Node watch = layer.connectNode("watch");
        // A path that differs from ENABLE only at the end is not handled.
        send(watch, "/altimeter_enabled", (byte) 0);
        assertFalse(shadowOf(sensors).hasListener(barometer));

        // an enable without its flag fails in the protocol; the link goes on serving
        send(watch, ENABLE);
        assertFalse(shadowOf(sensors).hasListener(barometer));
        send(watch, ENABLE, (byte) 0);
        assertTrue(shadowOf(sensors).hasListener(barometer));

        // a node that has left gets nothing, the others still do
        WearDataLayer.Node other = layer.connectNode("other");
        send(other, ENABLE, (byte) 0);
        // watch was receiving continuously; after it disconnects, only other gets the reading.
        layer.disconnectNode("watch");
        reading(990f, 5L);
        assertEquals(Arrays.asList(), readings(watch));
        assertEquals(Arrays.asList("990.0@5"), readings(other));
    }
}
