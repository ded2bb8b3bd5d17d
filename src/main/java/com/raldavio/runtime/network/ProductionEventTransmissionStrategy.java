package com.raldavio.runtime.network;

/**
 * Sends events to the events server. SKELETON: bodies to be written.
 */
public class ProductionEventTransmissionStrategy implements EventTransmissionStrategy {
    @Override
    public void init(String endpoint) {
    }

    @Override
    public void add(LogEntry event) {
    }

    @Override
    public boolean flush(long maxMillisToWait) {
        return true;
    }
}
