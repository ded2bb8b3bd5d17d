/*
 * Streams phone barometer readings to connected wearable nodes on request. Nodes ask with
 * "/altimeter_enable" messages, whose boolean picks a single reading or a continuous feed, and
 * stop with "/altimeter_disable". onMessageReceived records each node in enabledOnce or enabled
 * and calls enableDisable, which registers this object as the pressure-sensor listener while
 * either set is non-empty and unregisters it when both are empty. Each sensor event is sent as
 * "/altimeter_send" to every node in both sets, and then the one-shot set is emptied. init must
 * run first to store the context and detect the barometer.
 */
package com.jalnetra.weartracker.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.raldavio.runtime.ClassMetadata;
import com.raldavio.runtime.FieldMetadata;
import com.raldavio.runtime.MethodMetadata;
import com.raldavio.runtime.OnEnterToggle;
import com.raldavio.runtime.OnThrowToggle;
import com.raldavio.runtime.RT;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@ClassMetadata(clazz = 938181329121390395L, container = 938181329121390395L, user = true)
public class PhoneBarometer implements Connection.Protocol, SensorEventListener2 {

    @FieldMetadata(field = 902408384049164680L)
    private Context context;

    /**
     * Mirrors whether this object is currently registered with the SensorManager, so enableDisable
     * calls register or unregister only when the wanted state changes.
     */
    @FieldMetadata(field = 1492118002523503488L)
    private boolean isEnabled;

    /**
     * Starts false, so until init runs, enableDisable touches neither the sensor nor the
     * still-null context.
     */
    @FieldMetadata(field = 3934472864529619416L)
    private boolean hasBarometer;

    /**
     * Nodes wanting a single reading. onSensorChanged clears this set after each event, so a node
     * stays here for at most one reading.
     */
    @FieldMetadata(field = 4709406063719850129L)
    private Set<String> enabledOnce;

    /**
     * Nodes wanting a reading on every sensor event until they send a disable or switch to
     * one-shot.
     */
    @FieldMetadata(field = -2741286690054688536L)
    private Set<String> enabled;

    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;
    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;

    static {
        RT.onClassInit(PhoneBarometer.class);
    }

    @MethodMetadata(method = -1972227444039917020L)
    public PhoneBarometer() {
        // The toggles gate the calls made on entry and on a throw. The caught throwable is
        // rethrown unchanged, so callers see the same failure; every method here follows this
        // pattern.
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(-4348046358260892300L, null);
            this.enabledOnce = new HashSet<String>();
            this.enabled = new HashSet<String>();
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, -4348046358260892300L, null);
            throw $$$t;
        }
    }

    /**
     * Recomputes from the two node sets whether the listener is needed and acts only on a change.
     * Example: with enabledOnce={A}, enabled={} and isEnabled false, newIsEnabled is true, so the
     * listener registers. After A's reading clears enabledOnce, the next call gives false and
     * unregisters. Without a barometer nothing happens and isEnabled stays false.
     */
    @MethodMetadata(method = -4878994604783929345L)
    private void enableDisable() {
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(-1966807477135923680L, this);
            if (this.hasBarometer) {
                boolean newIsEnabled = !this.enabledOnce.isEmpty() || !this.enabled.isEmpty();
                if (this.isEnabled != newIsEnabled) {
                    this.isEnabled = newIsEnabled;
                    if (newIsEnabled) {
                        SensorManager sensorManager = (SensorManager) context
                                .getSystemService(Context.SENSOR_SERVICE);
                        // SENSOR_DELAY_NORMAL is only a rate hint; every event that is delivered
                        // triggers a send to all listed nodes.
                        sensorManager.registerListener(this,
                                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                                SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        SensorManager sensorManager = (SensorManager) context
                                .getSystemService(Context.SENSOR_SERVICE);
                        // Removes this listener from every sensor it was registered for.
                        sensorManager.unregisterListener(this);
                    }
                }
            }
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, -1966807477135923680L, this);
            throw $$$t;
        }
    }

    @MethodMetadata(method = -2013864475686273027L)
    @Override
    public void init(final Context context, Connection connection) {
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(4397486201857980476L, this, context, connection);
            this.context = context;
            // Read once. A device without the barometer feature never gets a listener, although
            // messages still update the node sets.
            this.hasBarometer = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, 4397486201857980476L, this, context, connection);
            throw $$$t;
        }
    }

    @MethodMetadata(method = -1496630263557531200L)
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        try {
            if ($ON_ENTER_TOGGLE)
                RT.onEnter(-3682303260438472527L, this, sensor, new Integer(accuracy));
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, -3682303260438472527L, this, sensor, new Integer(accuracy));
            throw $$$t;
        }
    }

    @MethodMetadata(method = -3367626165939326103L)
    @Override
    public void onChannelOpened(String nodeId, String channelPath,
            Connection.ChannelInputStream channelInputStream,
            Connection.ChannelOutputStream channelOutputStream)
            throws Exception {
        try {
            if ($ON_ENTER_TOGGLE)
                RT.onEnter(810755939306468352L, this, nodeId, channelPath, channelInputStream,
                        channelOutputStream);
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE)
                RT.onThrow($$$t, 810755939306468352L, this, nodeId, channelPath, channelInputStream,
                        channelOutputStream);
            throw $$$t;
        }
    }

    @MethodMetadata(method = -2026815983842915200L)
    @Override
    public void onConnected() {
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(-934094209693106375L, this);
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, -934094209693106375L, this);
            throw $$$t;
        }
    }

    @MethodMetadata(method = 5424274273690334355L)
    @Override
    public void onFlushCompleted(Sensor sensor) {
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(-2192011596522172896L, this, sensor);
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, -2192011596522172896L, this, sensor);
            throw $$$t;
        }
    }

    @MethodMetadata(method = -2777642958329879684L)
    @Override
    public void onMessageReceived(final String nodeId, String messagePath,
            Connection.MessageInputStream messageInputStream) throws Exception {
        try {
            if ($ON_ENTER_TOGGLE)
                RT.onEnter(322563610501122365L, this, nodeId, messagePath, messageInputStream);
            // -1 marks an unknown path. It matches no case below, so such a message is ignored and
            // its stream is not read.
            int type = -1;
            // hashCode narrows the path to a candidate and equals confirms it, so a path that
            // merely shares the hash stays -1.
            switch (messagePath.hashCode()) {
            case 666028296: {
                if (messagePath.equals("/altimeter_enable")) {
                    type = 0;
                }
            }
                break;
            case -1842024445: {
                if (messagePath.equals("/altimeter_disable")) {
                    type = 1;
                }
            }
                break;
            }
            switch (type) {
            case 0: {
                // The payload is one boolean: true asks for a single reading, false for a
                // continuous feed. Each branch removes the node from the other set, so a node sits
                // in at most one of them.
                if (messageInputStream.readBoolean()) {
                    this.enabledOnce.add(nodeId);
                    this.enabled.remove(nodeId);
                } else {
                    this.enabledOnce.remove(nodeId);
                    this.enabled.add(nodeId);
                }
                enableDisable();
            }
                break;
            case 1: {
                // Removes the node from both sets; removing an absent node is harmless. The
                // listener is unregistered only once both sets are empty.
                this.enabledOnce.remove(nodeId);
                this.enabled.remove(nodeId);
                enableDisable();
            }
                break;
            }
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE)
                RT.onThrow($$$t, 322563610501122365L, this, nodeId, messagePath,
                        messageInputStream);
            throw $$$t;
        }
    }

    @MethodMetadata(method = -5213371649966056720L)
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            if ($ON_ENTER_TOGGLE) RT.onEnter(1488064809234458631L, this, sensorEvent);

            // For a TYPE_PRESSURE sensor, values[0] is the pressure in hPa and timestamp is in
            // nanoseconds. Both are copied into finals so the anonymous providers below can
            // capture them.
            final float pressure = sensorEvent.values[0];
            final long timeNanos = sensorEvent.timestamp;

            for (final String nodeId : enabledOnce) {
                // Each message carries a float then a long, so the receiver must read the pressure
                // before the timestamp.
                Connection.sendTo(context, nodeId, "/altimeter_send",
                        new Connection.MessageDataProvider() {
                            @Override
                            public void fillData(Connection.MessageOutputStream out)
                                    throws IOException {
                                out.writeFloat(pressure);
                                out.writeLong(timeNanos);
                            }
                        });
            }
            for (final String nodeId : enabled) {
                Connection.sendTo(context, nodeId, "/altimeter_send",
                        new Connection.MessageDataProvider() {
                            @Override
                            public void fillData(Connection.MessageOutputStream out)
                                    throws IOException {
                                out.writeFloat(pressure);
                                out.writeLong(timeNanos);
                            }
                        });
            }
            // Clearing only after both loops avoids changing enabledOnce while it is being
            // iterated. Example: with enabledOnce={A} and enabled={B}, both get this reading, A is
            // dropped, and enableDisable keeps the listener because B remains.
            if (!this.enabledOnce.isEmpty()) {
                this.enabledOnce.clear();
                enableDisable();
            }
        } catch (Throwable $$$t) {
            if ($ON_THROW_TOGGLE) RT.onThrow($$$t, 1488064809234458631L, this, sensorEvent);
            throw $$$t;
        }
    }
}
