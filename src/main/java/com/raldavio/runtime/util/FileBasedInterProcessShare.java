/*
 * Stores one string in a file shared between processes and guards each access twice: threadLock
 * serializes this process's threads, and a lock built on a sibling ".lock" file is held around the
 * file access. The read paths pass true to that lock and the write paths pass false. A null value
 * is written as a "__null__" marker, so an existing file with no value differs from a missing one,
 * though get() returns null for both. I/O failures are logged through RuntimeLog.wtf and
 * swallowed.
 */
package com.raldavio.runtime.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileBasedInterProcessShare {

    private final File file;
    private final File lockFile;
    private final Object threadLock = new Object();

    public FileBasedInterProcessShare(File file) {
        this.file = file;
        // The lock file sits beside the data file, so data file "share" gets "share.lock" in the
        // same directory.
        lockFile = new File(file.getParentFile(), file.getName() + ".lock");
    }

    private static String read(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1000];
            while (true) {
                int numReadBytes = fis.read(buffer);
                if (numReadBytes == -1) break;
                bos.write(buffer, 0, numReadBytes);
            }
            // use __null__ instead of null to know when a file exists but has no value.
            String s = bos.toString();
            if ("__null__".equals(s)) return null;
            return s;
        } finally {
            fis.close();
        }
    }

    private static void write(File file, String value) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // use __null__ instead of null to know when a file exists but has no value.
            fos.write(value != null ? value.getBytes() : "__null__".getBytes());
            // Forces the bytes to storage before the lock is released, so a process that reads
            // next sees the whole value.
            fos.getFD().sync();
        } finally {
            fos.close();
        }
    }

    public boolean exists() {
        try {
            synchronized (threadLock) {
                FileBasedInterProcessLock interProcessLock = new FileBasedInterProcessLock(lockFile, true);
                try {
                    interProcessLock.lock();
                    return file.exists();
                } finally {
                    interProcessLock.unlock();
                }
            }
        } catch (IOException e) {
            RuntimeLog.wtf("FileBasedInterProcessShare", e);
            // A failed check is reported as an existing file, not a missing one.
            return true;
        }
    }

    public String get() {
        try {
            synchronized (threadLock) {
                FileBasedInterProcessLock interProcessLock = new FileBasedInterProcessLock(lockFile, true);
                try {
                    interProcessLock.lock();
                    if (!file.exists()) {
                        return null;
                    }
                    return read(file);
                } finally {
                    interProcessLock.unlock();
                }
            }
        } catch (IOException e) {
            RuntimeLog.wtf("FileBasedInterProcessShare", e);
            return null;
        }
    }

    public void init(String value) {
        try {
            synchronized (threadLock) {
                FileBasedInterProcessLock interProcessLock = new FileBasedInterProcessLock(lockFile, false);
                try {
                    interProcessLock.lock();
                    // Only the first writer sets the value; later init() calls keep whatever is
                    // stored, including the null marker.
                    if (!file.exists()) {
                        write(file, value);
                    }
                } finally {
                    interProcessLock.unlock();
                }
            }
        } catch (IOException e) {
            RuntimeLog.wtf("FileBasedInterProcessShare", e);
        }
    }

    public void set(String value) {
        try {
            synchronized (threadLock) {
                FileBasedInterProcessLock interProcessLock = new FileBasedInterProcessLock(lockFile, false);
                try {
                    interProcessLock.lock();
                    write(file, value);
                } finally {
                    interProcessLock.unlock();
                }
            }
        } catch (IOException e) {
            RuntimeLog.wtf("FileBasedInterProcessShare", e);
        }
    }
}
