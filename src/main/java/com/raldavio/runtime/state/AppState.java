/*
 * Keeps small string values shared across all processes in files under the no-backup files
 * directory, through one FileBasedInterProcessShare per file name that is created on first use and
 * then cached. hasChanged stores the last value seen for each hook event and reports whether a new
 * value differs from it. The opt-in value is a millisecond timestamp: init passes it a starting
 * value, and optInSendingEnabled compares it with the clock.
 */
package com.raldavio.runtime.state;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.util.FileBasedInterProcessShare;
import com.raldavio.runtime.util.Storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class persists common informations for the whole app
 * across all processes.
 *
 */
public class AppState {

	/**
	 * Keyed by file name, so within a process each name maps to a single share object.
	 */
	private static Map<String,FileBasedInterProcessShare> shares = new HashMap<String,FileBasedInterProcessShare>();

	/**
	 * Null-tolerant comparison: two nulls are equal, and a null never equals a non-null string.
	 */
	private static boolean equals(String a,String b) {
		if(a == null && b == null)
			return true;
		if(a == null) {
			return false;
		}
		if(b == null) {
			return false;
		}

		return a.equals(b);
	}

	private static FileBasedInterProcessShare getShare(String name) {
		FileBasedInterProcessShare share = shares.get(name);
		if(share == null) {
			share = new FileBasedInterProcessShare(
					new File(Storage.getNoBackupFilesDir(RT.getApplication()), name));
			shares.put(name, share);
		}

		return share; 
	}

	public static boolean hasChanged(Hook hook,String newValue) {
		// The key includes the event name, so each hook event keeps its own last value.
		FileBasedInterProcessShare share = getShare("has_changed_" + hook.getEvent().getName());
		// A missing file counts as a change even for a null value; the value is stored before
		// returning true, so a repeat call with it returns false.
		if(!share.exists() || !equals(share.get(),newValue)) {
			share.set(newValue);
			return true;
		} else {
			return false;
		}
	}

	public static boolean optInSendingEnabled() {
		FileBasedInterProcessShare share = getShare("optin");
		String val = share.get();
		// No stored value means sending is enabled.
		if(val == null) {
			return true;
		} else {
			/* Opt-in state is determined by timestamp */
			long timestamp = Long.parseLong(val);
			// Long.MAX_VALUE keeps sending on for good, while 0 turns it off.
			return timestamp >= System.currentTimeMillis();
		}
	}

	public static void init(boolean isInitial) {
		FileBasedInterProcessShare share = getShare("optin");
		// Long.MAX_VALUE for an initial run, 0 otherwise.
		share.init(Long.toString(isInitial ? Long.MAX_VALUE : 0));
	}

}
