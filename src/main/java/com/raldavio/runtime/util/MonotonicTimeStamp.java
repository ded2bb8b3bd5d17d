package com.raldavio.runtime.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Turns millisecond times into microsecond timestamps, counting up within the same
 * millisecond (at most up to 999 micros). A time earlier than the last one resets the state.
 */
public class MonotonicTimeStamp {

    private AtomicLong lastTimeMicros = new AtomicLong(0);

    public boolean isInThePast(long timeMillis) {
        // True when the given millisecond is earlier than the last one handed out.
        return (lastTimeMicros.get() / 1000L) > timeMillis;
    }

    public long getMicros(long timeMillis) {
        while (true) {
            long oldTimeMicros = lastTimeMicros.get();
            long newTimeMicros;
            long oldTimeMillis = oldTimeMicros / 1000L;
            if (oldTimeMillis == timeMillis) {
                // Once 999 micros are used, later calls in that millisecond repeat the same value.
                // For example, millis 5000 gives 5000999.
                if (oldTimeMicros % 1000 >= 999) {
                    return timeMillis * 1000L + 999L;
                }
                newTimeMicros = oldTimeMicros + 1;
            } else if (timeMillis > oldTimeMillis) {
                // Example: after 5000003, millis 5001 gives 5001000.
                newTimeMicros = timeMillis * 1000L;
            } else {
                newTimeMicros = timeMillis * 1000L;
                // The reset is written without compare-and-set, so it can replace a newer value
                // set concurrently.
                lastTimeMicros.set(newTimeMicros);
                return newTimeMicros;
            }
            if (lastTimeMicros.compareAndSet(oldTimeMicros, newTimeMicros)) {
                return newTimeMicros;
            }
        }
    }
}
