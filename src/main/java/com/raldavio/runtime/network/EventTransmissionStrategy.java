/*
 * The contract for sending events: init gives the endpoint, add queues an event, and flush waits
 * within a bound.
 */
package com.raldavio.runtime.network;

/**
 * How events leave the device.
 */
public interface EventTransmissionStrategy {
    void init(String endpoint);

    void add(LogEntry event);

    /**
     * Waits at most maxMillisToWait for the events added so far to be sent; true when all went.
     */
    boolean flush(long maxMillisToWait);
}
