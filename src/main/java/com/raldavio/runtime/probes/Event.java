/*
 * An immutable event name, fixed when the event is built and read back through getName.
 */
package com.raldavio.runtime.probes;

/**
 * A named event that the app's probes define; hooks send it.
 */
public class Event {
    private final String name;

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
