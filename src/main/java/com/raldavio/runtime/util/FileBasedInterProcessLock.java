/*
 * Lets threads of this process and other processes share one file as a readers-writer lock. Each
 * lock object finds the per-file Holder, which is kept in a static map by canonical path. Under
 * the Holder's monitor it waits while an exclusive holder is in, or, for a writer, while any
 * reader is in. The first one in opens the file and takes the OS file lock in its own mode, and
 * the last one out releases and closes it. Shared and exclusive holders never overlap here, and
 * the file lock is dropped whenever the Holder empties, so its mode always matches the current
 * holders. The field held pairs each object's lock() with its unlock().
 */
package com.raldavio.runtime.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * A lock on a file, shared between processes: shared for readers, exclusive for writers.
 * unlock() without a held lock, or a second unlock(), does nothing.
 * <p>
 * A file lock belongs to the whole process, and a second lock on the same file from the same
 * process fails, so all locks on one file within this process go through one {@link Holder}: it
 * keeps out threads of this process the way the file lock keeps out other processes (any number
 * of shared holders, or one exclusive), and holds the file lock while any of them holds it.
 */
public class FileBasedInterProcessLock {
    /** One per lock file, for the life of the process. */
    private static final Map<File, Holder> holders = new HashMap<>();

    /**
     * State guarded by the Holder's own monitor: sharedCount above zero and exclusive are never
     * both set, and file and fileLock are non-null exactly while either one is.
     */
    private static class Holder {
        int sharedCount;
        boolean exclusive;
        RandomAccessFile file;
        FileLock fileLock;
    }

    private final File lockFile;
    private final boolean shared;
    /**
     * The Holder this object has entered, or null when it holds nothing; it is guarded by this
     * object's monitor and is what makes a repeated lock() or unlock() return at once.
     */
    private Holder held;

    public FileBasedInterProcessLock(File lockFile, boolean shared) {
        this.lockFile = lockFile;
        this.shared = shared;
    }

    /**
     * Holders are never removed from the map, so every later lock on the same file meets the same
     * monitor and counters; getCanonicalFile may throw IOException before anything is changed.
     */
    private static Holder getHolder(File lockFile) throws IOException {
        // Canonical, so that two paths to one file (e.g. through a linked data directory) meet.
        File key = lockFile.getCanonicalFile();
        synchronized (holders) {
            Holder holder = holders.get(key);
            if (holder == null) {
                holder = new Holder();
                holders.put(key, holder);
            }
            return holder;
        }
    }

    /**
     * Blocks until this process's other holders and other processes let this lock in. Does
     * nothing while this object already holds it.
     */
    public synchronized void lock() throws IOException {
        if (held != null) return;
        Holder holder = getHolder(lockFile);
        synchronized (holder) {
            try {
                // The condition is checked again after every wake-up, because notifyAll wakes
                // readers and writers alike and only some of them may enter.
                while (holder.exclusive || (!shared && holder.sharedCount > 0)) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                // Nothing has been counted yet, so restoring the interrupt flag and throwing
                // leaves the Holder unchanged.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for " + lockFile);
            }
            if (holder.fileLock == null) {
                // The first holder in this process takes the file lock for all of them.
                RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
                try {
                    // Covers the whole file range and blocks until other processes allow the
                    // requested mode; this happens while holding the Holder's monitor, so other
                    // threads of this process queue on that monitor meanwhile.
                    holder.fileLock = file.getChannel().lock(0L, Long.MAX_VALUE, shared);
                    holder.file = file;
                } catch (IOException | RuntimeException | Error e) {
                    file.close();
                    throw e;
                }
            }
            if (shared) holder.sharedCount++;
            else holder.exclusive = true;
        }
        held = holder;
    }

    public synchronized void unlock() {
        Holder holder = held;
        if (holder == null) return;
        // Cleared first, so that a second unlock() returns early even if the release below fails.
        held = null;
        synchronized (holder) {
            if (shared) holder.sharedCount--;
            else holder.exclusive = false;
            if (holder.sharedCount == 0 && !holder.exclusive) {
                // The last holder in this process gives the file lock back.
                try {
                    // A failed release is only logged; the finally block still closes the file and
                    // clears both fields, so the next holder reopens the file and relocks it from
                    // scratch.
                    holder.fileLock.release();
                } catch (IOException e) {
                    RuntimeLog.wtf("FileBasedInterProcessLock", e);
                } finally {
                    try {
                        holder.file.close();
                    } catch (IOException ignore) {
                    }
                    holder.fileLock = null;
                    holder.file = null;
                }
            }
            // Wakes every waiter: after a reader leaves, a writer may now enter, and after a
            // writer leaves, all readers may.
            holder.notifyAll();
        }
    }
}
