/*
 * Serves as the probes class that the runtime loads by name. Its public static methods each return
 * a Hook, a Hook array, or a list that mixes hooks with a probe string. Every closure records a
 * line in fired, and the tests compare those lines in exact order. Closures that return null only
 * record; the ones that return EventData have their data sent as log entries.
 */
package com.raldavio.runtime.hooks;

import com.jalnetra.weartracker.sensors.PhoneBarometer;
import com.raldavio.api.Api;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.network.ParamValue;
import com.raldavio.runtime.probes.Event;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's probes class for the tests: hooks on start-up and on PhoneBarometer, which record
 * what their closures saw in fired.
 */
public class TestProbes {
    /**
     * Ids passed to setOnEnter and setOnExceptionIn; the test finds ON_MESSAGE_RECEIVED in
     * CodeController's active enter hashes after start.
     */
    public static final long BAROMETER = 938181329121390395L;
    public static final long ON_MESSAGE_RECEIVED = 322563610501122365L;
    public static final long ON_CONNECTED = -934094209693106375L;

    /**
     * Shared across tests and cleared by each test's setUp.
     */
    public static final List<String> fired = new CopyOnWriteArrayList<String>();

    private static HookClosure record(final String what) {
        return new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                fired.add(what);
                return null;
            }
        };
    }

    public static Hook hookApplicationCreate() {
        return new Hook(new Event("app_create")).setOnApplicationCreate(record("app_create"));
    }

    public static Hook[] hookInstallAndUpdate() {
        return new Hook[]{new Hook(new Event("install")).setOnInstall(record("install")),
                new Hook(new Event("update")).setOnUpdate(record("update"))};
    }

    /** An enter hook that is an audience property, an exception hook, another enter hook, a probe string. */
    public static List<Object> hookBarometer() {
        Hook enter = new Hook(new Event("barometer_message")).setOnEnter(BAROMETER, ON_MESSAGE_RECEIVED, new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                // args[0] is the receiver, compared with what Api.this_ returns; args[1] and
                // args[2] are the node and the path.
                fired.add("enter " + (Api.this_(PhoneBarometer.class) == args[0]) + " " + args[1] + " " + args[2]);
                EventData data = new EventData();
                // isProperty makes this an audience property, which the runtime sends again at the
                // start of a later session.
                data.isProperty = true;
                data.paramsMap.put("path", ParamValue.stringValue((String) args[2]));
                return data;
            }
        });
        Hook error = new Hook(new Event("barometer_error")).setOnExceptionIn(BAROMETER, ON_MESSAGE_RECEIVED, new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                // The exception hook receives the same arguments, so args[2] is still the path.
                fired.add("throw " + (Api.this_(PhoneBarometer.class) == args[0]) + " " + args[2]);
                return new EventData();
            }
        });
        Hook connected = new Hook(new Event("watch_connected")).setOnEnter(BAROMETER, ON_CONNECTED, new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                EventData data = new EventData();
                data.paramsMap.put("connected", ParamValue.booleanValue(true));
                data.summary = "watch connected";
                return data;
            }
        });
        // The trailing string is a probe string, which getAnonymizedText then returns unchanged.
        return Arrays.<Object>asList(enter, error, connected, "Barometer on");
    }

    public static Hook hookOptIn() {
        return new Hook(new Event("opt_in")).setOnOptInChange(new HookClosure() {
            @Override
            public EventData getEventData(Event event, Object[] args) {
                fired.add("opt_in " + args[0]);
                return null;
            }
        });
    }

    /** Neither is called: the name does not match "hook.*", the other takes a parameter. */
    public static Hook notAHookName() {
        // If this were ever called, its record would break the exact fired lists that the tests
        // assert.
        fired.add("not a hook name");
        return null;
    }

    public static Hook hookWithParameter(int value) {
        fired.add("with parameter");
        return null;
    }
}
