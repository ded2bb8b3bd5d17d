package com.raldavio.runtime.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A lock on a file, shared between processes: shared for readers, exclusive for writers.
 * unlock() without a held lock, or a second unlock(), does nothing.
 */
public class FileBasedInterProcessLock {
    private final File lockFile;
    private final boolean shared;
    private RandomAccessFile file;
    private FileLock lock;

    public FileBasedInterProcessLock(File lockFile, boolean shared) {
        this.lockFile = lockFile;
        this.shared = shared;
    }

    public synchronized void lock() throws IOException {
        if (lock != null) return;
        RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
        try {
            FileChannel channel = file.getChannel();
            lock = channel.lock(0L, Long.MAX_VALUE, shared);
            this.file = file;
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    public synchronized void unlock() {
        try {
            if (lock != null) lock.release();
        } catch (IOException e) {
            RuntimeLog.wtf("FileBasedInterProcessLock", e);
        } finally {
            lock = null;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignore) {
                }
                file = null;
            }
        }
    }
}
