/*
 * Static entry point that forwards setup, event queueing and flushing to one
 * ProductionEventTransmissionStrategy held in a static field.
 */
package com.raldavio.runtime.network;

public class EventTransmission {

    private static EventTransmissionStrategy eventTransmissionStrategy = new ProductionEventTransmissionStrategy();

    public static void init(String endpoint) {
        eventTransmissionStrategy.init(endpoint);
    }

    public static void addEvent(LogEntry event) {
        eventTransmissionStrategy.add(event);
    }

    /**
     * Returns whatever the strategy reports for a flush bounded by maxMillisToWait.
     */
    public static boolean flush(long maxMillisToWait) {
        return eventTransmissionStrategy.flush(maxMillisToWait);
    }

}
