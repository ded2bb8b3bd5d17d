/*
 * Builds per-project storage locations: a no-backup directory, named subdirectories in it created
 * on demand, a file per endpoint under "gone", and a SharedPreferences file per process. init()
 * must set projectHash before any of these are used, since every name is built from it.
 */
package com.raldavio.runtime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Directory and preference names contain "raldavio_" plus projectHash. If init() has not run,
 * the concatenation puts "null" in the name.
 */
public class Storage {

    private static String projectHash;
    private static final Object lock = new Object();

    // Creates the directory if missing; returns null if it could not be created.
    private static File createFilesDir(File filesDir) {
        // The first test runs without the lock; it is repeated inside so that only one thread at a
        // time reaches mkdirs.
        if (!filesDir.exists()) {
            synchronized (lock) {
                if (!filesDir.exists() && !filesDir.mkdirs()) {
                    // mkdirs() also fails when the directory appeared in the meantime, for example
                    // from another process, so existence is checked once more before giving up.
                    if (filesDir.exists()) return filesDir;
                    return null;
                }
            }
        }
        return filesDir;
    }

    public static File getGoneFilePath(Context context, String endpoint) {
        try {
            URL url = new URL(endpoint);
            String path = url.getPath();
            String[] components = path.split("/");
            // Takes the fourth path segment: a path "/v1/x/abc" splits into "", "v1", "x", "abc"
            // and names the file "abc". Shorter paths, an empty segment or a malformed URL give
            // null.
            if (components.length > 3 && components[3].length() > 0) {
                return new File(getNoBackupFilesSubDirectory(context, "gone"), components[3]);
            }
        } catch (MalformedURLException ignored) {
        }
        return null;
    }

    public static File getNoBackupFilesDir(Context context) {
        File filesDir = getRaldavioNoBackupDir(context);
        return createFilesDir(filesDir);
    }

    private static File getRaldavioNoBackupDir(Context context) {
        File result;
        // Only builds the path; the callers create the directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File baseFilesDir = context.getNoBackupFilesDir();
            result = new File(baseFilesDir, "raldavio" + "_" + projectHash);
        } else {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // Before API 21 there is no no-backup directory call, so the same layout is built by
            // hand under the app's data directory.
            result = new File(applicationInfo.dataDir, "no_backup/" + "raldavio" + "_" + projectHash);
        }
        return result;
    }

    public static File getNoBackupFilesSubDirectory(Context context, String key) {
        File parentFile = getRaldavioNoBackupDir(context);
        File result = new File(parentFile, key);
        // mkdirs also creates the parent project directory when it is missing.
        return createFilesDir(result);
    }

    public static SharedPreferences getSharedPreferences() {
        // The process name in the file name gives each process its own preferences file, and
        // RuntimeHolder.get() must already be set when this runs.
        return RT.getApplication().getSharedPreferences("raldavio" + "_" + projectHash + "_" + RuntimeHolder.get().getProcessName(), Context.MODE_PRIVATE);
    }

    public static void init(String projectHash) {
        Storage.projectHash = projectHash;
    }
}
