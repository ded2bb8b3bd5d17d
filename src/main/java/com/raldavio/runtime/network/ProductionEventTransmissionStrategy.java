/*
 * Callers' threads run init, add and flush, while one executor thread runs sendPending. They share
 * pending, the counters and the flags, always under lock. removed counts every event that ever
 * left the front of pending, so it works as an ever-growing index: flush turns "what is waiting
 * now" into a fixed target number, and events added later do not move that target. startSending
 * lets at most one sendPending run at a time. sendPending copies a batch under the lock, posts it
 * without the lock, then trims pending and notifies the lock to wake flush.
 */
package com.raldavio.runtime.network;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.util.NetworkUtil;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends events to the events server: batches of {@link LogEntry#toJsonObject()} in one JSON object,
 * {"events": [...]}, by HTTP POST to the endpoint given to init, on one background daemon thread.
 * Events wait in memory (at most MAX_KEPT; later ones are dropped while that many wait) until they
 * went. A failed send keeps them for a later try, which a flush or the network coming back starts,
 * and an add once RETRY_AFTER_FAILURE_MILLIS have passed since the failure. A batch the server
 * refuses with another 4xx would never go: it is dropped. Nothing is tried while NetworkUtil says
 * there is no internet. An HTTP 410 Gone
 * creates the gone file for the endpoint, which keeps the runtime off from the next start, and ends
 * sending in this process: what waits and what comes later is dropped.
 */
public class ProductionEventTransmissionStrategy implements EventTransmissionStrategy {

    /**
     * The most events posted in one request.
     */
    static final int MAX_BATCH = 100;
    static final int MAX_KEPT = 1000;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Within this time after a failed try, add only queues the event. A flush, the network coming
     * back, or an add after this time starts the retry.
     */
    private static final long RETRY_AFTER_FAILURE_MILLIS = 60000;
    private static final String TAG = "EventTransmission";

    /**
     * Guards every mutable field and is also the monitor that flush waits on and the sender
     * notifies.
     */
    private final Object lock = new Object();
    /** Events not yet gone, oldest first. Only the sender thread removes them, from the front. */
    private final List<LogEntry> pending = new ArrayList<LogEntry>();
    /** How many events have left the front of pending (sent, or dropped). */
    private long removed;
    /** How many events were dropped without being sent. */
    private long lost;
    /** How many send attempts have failed; flush stops waiting when it grows. */
    private long failures;
    /** When the last send attempt failed; 0 once a batch went since. */
    private long lastFailureMillis;
    /**
     * True from startSending until endSending, so only one send task is ever queued or running.
     */
    private boolean sending;
    /**
     * Once true it is never reset: add drops everything and startSending never starts again.
     */
    private boolean gone;
    /**
     * Set once, by the first init. Until then startSending does nothing, so added events only
     * wait.
     */
    private String endpoint;

    /**
     * One thread with an unbounded queue. allowCoreThreadTimeOut lets the thread die after 30 idle
     * seconds, and the daemon flag means it never keeps the process alive.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "raldavio-events");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public ProductionEventTransmissionStrategy() {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Events added before this wait for it. The network listener starts a try of what failed once
     * the device is connected again.
     */
    @Override
    public void init(String endpoint) {
        synchronized (lock) {
            // A second init is ignored, so the network listener is only registered once.
            if (this.endpoint != null) return;
            this.endpoint = endpoint;
        }
        NetworkUtil.addOnNetworkChangeListener(new NetworkUtil.OnNetworkChangeListener() {
            @Override
            public void onNetworkChange(boolean isConnected) {
                if (isConnected) startSending();
            }
        });
        startSending();
    }

    @Override
    public void add(LogEntry event) {
        synchronized (lock) {
            // Both an ended transmission and a full queue count the dropped event in lost, which
            // makes a pending flush return false.
            if (gone || pending.size() >= MAX_KEPT) {
                lost++;
                return;
            }
            pending.add(event);
            // Example: a failure at t=0 makes an add at t=30000 only queue its event, while an add
            // at t=60000 starts a try. When lastFailureMillis is 0, the difference is always large
            // enough.
            if (System.currentTimeMillis() - lastFailureMillis < RETRY_AFTER_FAILURE_MILLIS) return;
        }
        startSending();
    }

    /**
     * Starts a try and waits until everything added before the call went, a try failed, sending
     * ended with a 410, or maxMillisToWait passed. True only when all of them went, none was
     * dropped meanwhile and sending has not ended with a 410 (after which nothing goes).
     */
    @Override
    public boolean flush(long maxMillisToWait) {
        // The deadline is taken before the lock, so time spent waiting for the lock counts against
        // maxMillisToWait.
        long deadline = System.currentTimeMillis() + maxMillisToWait;
        synchronized (lock) {
            // Example: removed=250 with 40 pending gives a target of 290. The wait ends when the
            // 290th event has left, whatever was added after this call.
            long target = removed + pending.size();
            long failuresBefore = failures;
            long lostBefore = lost;
            startSending();
            // A change in failures ends the wait after one failed try, instead of waiting for
            // retries. lock.wait releases the lock, so the sender can make progress meanwhile.
            while (removed < target && !gone && failures == failuresBefore) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                try {
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and gives up waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return removed >= target && lost == lostBefore && !gone;
        }
    }

    private void startSending() {
        synchronized (lock) {
            // If a send is already running, it keeps looping until pending is empty, so it also
            // picks up events added later.
            if (sending || endpoint == null || gone || pending.isEmpty()) return;
            sending = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPending();
                } catch (Throwable t) {
                    // Whatever went wrong, what waits stays for the next try.
                    debug("Sending failed", t);
                    synchronized (lock) {
                        failures++;
                        lastFailureMillis = System.currentTimeMillis();
                        endSending();
                    }
                }
            }
        });
    }

    /** Runs on the sender thread: sends batches until none waits or a try fails. */
    private void sendPending() {
        while (true) {
            List<LogEntry> batch;
            synchronized (lock) {
                if (endpoint == null || gone || pending.isEmpty()) {
                    endSending();
                    return;
                }
                // The batch is copied because add appends to pending under the lock while the post
                // runs without it. The sender is the only thread that removes from pending, and it
                // removes from the front, so this batch stays at the head of the list.
                batch = new ArrayList<LogEntry>(pending.subList(0, Math.min(MAX_BATCH, pending.size())));
            }
            JSONArray events = new JSONArray();
            for (LogEntry entry : batch) {
                try {
                    events.put(entry.toJsonObject());
                } catch (Throwable t) {
                    // An event that can't be written would never go: it is dropped.
                    debug("Dropped an event that can't be written", t);
                    synchronized (lock) {
                        // Dropped entries come out of the batch's head portion, so the sent
                        // entries that remain are still the first sent entries of pending, which
                        // is what the subList clear below assumes.
                        pending.remove(entry);
                        removed++;
                        lost++;
                    }
                }
            }
            int sent = events.length();
            // When every event of the batch failed to serialize, nothing is posted and the loop
            // moves on to the next batch.
            if (sent == 0) continue;
            // -1 stays when there is no internet or the post threw, and below it counts as a
            // failed try.
            int status = -1;
            try {
                if (NetworkUtil.mayHaveInternet()) {
                    JSONObject body = new JSONObject();
                    body.put("events", events);
                    status = post(endpoint, body.toString().getBytes("UTF-8"));
                }
            } catch (Throwable t) {
                debug("Sending failed", t);
            }
            // Checked before the 4xx rule, because 410 ends all sending rather than dropping just
            // one batch.
            if (status == HttpURLConnection.HTTP_GONE) {
                onGone();
                return;
            }
            boolean refused = status >= 400 && status <= 499;
            if (refused) RuntimeLog.d(TAG, "Dropped " + sent + " events the server refused with " + status);
            synchronized (lock) {
                // A failure is -1, 1xx, 3xx or 5xx. The batch stays at the front of pending for
                // the next try.
                if (!refused && (status < 200 || status > 299)) {
                    failures++;
                    lastFailureMillis = System.currentTimeMillis();
                    endSending();
                    return;
                }
                // Removes exactly the events that were posted, which are the front of pending, as
                // shown above.
                pending.subList(0, sent).clear();
                removed += sent;
                if (refused) lost += sent;
                else lastFailureMillis = 0;
                lock.notifyAll();
            }
        }
    }

    /** The server dropped this project: the gone file keeps the runtime off from the next start. */
    private void onGone() {
        try {
            // The file is written outside the lock, so flush and add are not held up by I/O.
            File goneFile = Storage.getGoneFilePath(RT.getApplication(), endpoint);
            if (goneFile != null) goneFile.createNewFile();
        } catch (Throwable t) {
            debug("Can't write the gone file", t);
        }
        synchronized (lock) {
            gone = true;
            // Everything still waiting is counted as both removed and lost. A flush then sees its
            // target reached, but returns false because of gone.
            removed += pending.size();
            lost += pending.size();
            pending.clear();
            endSending();
        }
    }

    // Call with lock held.
    private void endSending() {
        // Also wakes flush on a failure or on gone, so it can check its exit conditions.
        sending = false;
        lock.notifyAll();
    }

    private static int post(String endpoint, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The body length is known in advance, so the request is streamed with a
            // Content-Length header instead of being buffered or chunked.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // getResponseCode returns 4xx and 5xx codes without throwing, and the response body is
            // never read.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Failures here are expected (no server, no network) and are only logged: reporting them
     * would add events that fail the same way.
     */
    private static void debug(String msg, Throwable t) {
        // The catch also swallows a failing log, so neither the sender thread nor a caller can
        // fail inside debug.
        try {
            RuntimeLog.d(TAG, msg, t);
        } catch (Throwable ignored) {
        }
    }
}
