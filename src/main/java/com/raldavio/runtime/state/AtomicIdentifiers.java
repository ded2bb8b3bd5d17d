package com.raldavio.runtime.state;

import android.provider.Settings;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.util.FileBasedInterProcessLock;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;
import com.raldavio.runtime.util.UUIDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class AtomicIdentifiers {

	/**
	 * The maximum time an app may be closed and reopenend without
	 * generating a new session ID.
	 */
	private static final long sessionIdValidityInterval = 15 * 60 * 1000;
	private static volatile UUID currentSessionId;
	private static volatile long sessionLastActiveTime;
	private static final Object lock = new Object();
	/**
	 * Both locks use the same lock file. The shared lock is for reading the session file, the
	 * exclusive lock for replacing or touching it.
	 */
	private static final FileBasedInterProcessLock interProcessSharedLock = new FileBasedInterProcessLock(getSessionIdLockFilePath(),true);
	private static final FileBasedInterProcessLock interProcessExclusiveLock = new FileBasedInterProcessLock(getSessionIdLockFilePath(),false);
	private static volatile String deviceId;
	private static volatile GetSessionIdResult currentSessionRes;

	/**
	 * Result of the getSessionId method.
	 */
	public static class GetSessionIdResult {
		/**
		 * The session ID as a short string.
		 */
		public final String sessionId;
		/**
		 * Whether this is a new session ID.
		 */
		public final boolean isNewSessionId;
		/**
		 * Whether the session ID was backdated.
		 * <p>
		 * Backdated sessions are events with timestamps that differ much from
		 * the current wall clock time.
		 * If the event contains a timestamp that is far in the past or in the future from the
		 * current wall clock time, a new, backdated session ID is generated.
		 * Multiple events with a timestamp near to each other get the same
		 * backdated session ID.
		 */
		public final boolean isBackdatedSession;
		/**
		 * The timestamp of the event the session ID was requested for.
		 * <p>
		 * 0 for backdated sessions.
		 */
		public final long newSessionStartTime;
		/**
		 * The session start time minus the session ID validity interval.
		 */
		public final long newSessionHistoryTime;
		public GetSessionIdResult(String sessionId,boolean isNewSessionId,
				boolean isBackdatedSession,long newSessionStartTime) {
			this.sessionId = sessionId;
			this.isNewSessionId = isNewSessionId;
			this.isBackdatedSession = isBackdatedSession;
			this.newSessionStartTime = newSessionStartTime;
			// For example, a start time of 1000000 gives 100000. Backdated results, which start at
			// 0, give -900000.
			this.newSessionHistoryTime = newSessionStartTime - sessionIdValidityInterval;
		}
	}

	/**
	 * Tells whether the session ID file needs touching.
	 */
	private static boolean sessionIdFileMayNeedTouching() {
		// The file's modification time is the cross-process activity stamp. Refreshing it at most
		// once a minute limits disk writes. For example, a stamp 61000 ms old needs touching.
		return lastKnownSessionFileTimestamp < System.currentTimeMillis() - 60 * 1000;
	}

	/**
	 * Touches the session ID file if it needs touching.
	 * <p>
	 * The file is touched if its last known timestamp is older than a minute.
	 */
	private static void mayTouchSessionIdFile() {
		if(sessionIdFileMayNeedTouching()) {
			RuntimeLog.d("SessionIds","Session ID file may be outdated.");
			try {
				synchronized (lock) {
					interProcessExclusiveLock.lock();
					try {
						File file = getSessionIDFilePath();
						long lastModified = file.lastModified();
						// lastModified returns 0 for a missing file, which is treated as an I/O
						// failure.
						if(lastModified == 0) {
							throw new IOException("Session file vanished");
						}
						lastKnownSessionFileTimestamp = lastModified;
						// Rechecked under the exclusive lock, because another process may have
						// touched the file since the first check.
						if(sessionIdFileMayNeedTouching()) {
							RuntimeLog.d("SessionIds","Session ID file is outdated - touching");
							long now = System.currentTimeMillis();
							if(!file.setLastModified(now)) {
								throw new IOException("Could not touch session file");
							}
							lastKnownSessionFileTimestamp = now;
						}
					} finally {
						interProcessExclusiveLock.unlock();
					}
				}
			} catch (IOException e) {
				RuntimeLog.wtf("Error touching session ID file", e);
				// This flag is never cleared here, so the failure lasts for the life of the
				// process.
				sessionIdIOFailure = true;
				currentSessionId = null;
			}
		}
	}

	/**
	 * Tells whether the session is valid or needs to be refreshed.
	 */
	private static boolean isSessionValid() {
		return System.currentTimeMillis() < sessionLastActiveTime + sessionIdValidityInterval;
	}

	/**
	 * True, if there was an I/O error with the session file.
	 */
	private static volatile boolean sessionIdIOFailure;
	private static volatile long lastKnownSessionFileTimestamp;

	private static volatile long lastBackdatedEventTime;
	private static volatile UUID lastBackdateSessionId;

	private static void tryReadSessionId() throws IOException {
		try(FileInputStream fis = new FileInputStream(getSessionIDFilePath());
				BufferedReader br = new BufferedReader(new InputStreamReader(fis,"UTF-8"))) {
			try {
				currentSessionId = UUID.fromString(br.readLine());
			} catch(IllegalArgumentException iae) {
				throw new IOException(iae);
			}
		}
	}

	/**
	 * Loads or creates the session ID.
	 * <p>
	 * Sets sessionIdIOFailure to true in case of a IO error
	 * and writes a wtf log.
	 * <p>
	 * Called while lock is held.
	 * 
	 * @return true, if the session ID was newly created.
	 */
	private static boolean loadOrCreateSessionId() {
		RuntimeLog.d("SessionIds", "Loading/updating session ID from/on disk");
		boolean created = false;
		try {
			File path = getSessionIDFilePath();
			interProcessSharedLock.lock();
			try {
				long lastModified = path.lastModified();
				// The file counts as valid if it was modified within the last 900000 ms (15
				// minutes). Its ID is then shared with other processes.
				if(lastModified != 0 && System.currentTimeMillis() < lastModified + sessionIdValidityInterval) {
					RuntimeLog.d("SessionIds", "Session ID file on disk seems to be valid, loading from disk");
					tryReadSessionId();
					lastKnownSessionFileTimestamp = lastModified;
					return created;
				}
				// The shared lock is released before the exclusive one is taken. The check is then
				// repeated, because another process may have replaced the file in between.
				interProcessSharedLock.unlock();
				interProcessExclusiveLock.lock();
				try {
					lastModified = path.lastModified();
					if(lastModified != 0 && System.currentTimeMillis() < lastModified + sessionIdValidityInterval) {
						RuntimeLog.d("SessionIds", "Session ID file on disk seems to be valid, loading from disk (2)");
						tryReadSessionId();
						lastKnownSessionFileTimestamp = lastModified;
						return created;
					}
					RuntimeLog.d("SessionIds", "Session ID file on disk does not exist or is outdated - updating");
					// The ID is written and synced to a temp file in the same directory, then
					// renamed over the real file, so readers never see partial content.
					File tmpFile = File.createTempFile("tmp", "txt", path.getParentFile());
					try {
						UUID sessionId;
						try(FileOutputStream fos = new FileOutputStream(tmpFile);
								OutputStreamWriter writer = new OutputStreamWriter(fos,"UTF-8")) {
							sessionId = UUID.randomUUID();
							writer.write(sessionId.toString());
							writer.flush();
							fos.getFD().sync();
						}
						if(!tmpFile.renameTo(path)) {
							throw new IOException("Could not rename temp file over session ID file");
						}
						currentSessionId = sessionId;
						{
							// The timestamp is taken from the renamed file rather than the wall
							// clock, so it matches what other processes read.
							lastModified = path.lastModified();
							if(lastModified == 0) {
								throw new IOException("Session file vanished after creation");
							}
							lastKnownSessionFileTimestamp = lastModified;
						}
						created = true;
					} finally {
						// After a successful rename this finds no file. After a failure it removes
						// the leftover.
						tmpFile.delete();
					}
					return created;
				} finally {
					interProcessExclusiveLock.unlock();
				}
			} finally {
				interProcessSharedLock.unlock();
			}
		} catch(IOException ex) {
			RuntimeLog.wtf("Error reading, creating or updating session ID file", ex);
			sessionIdIOFailure = true;
			currentSessionId = null;
			return created;
		}
	}

	/**
	 * Gets the session ID.
	 * <p>
	 * May block on disk I/O.
	 *
	 * @param eventTimestamp The timestamp of the new event.
	 * @param isSessionStart True, if the timestamp is a session start event.
	 * @return Session ID and some information.
	 */
	public static GetSessionIdResult getSessionIdForEvent(long eventTimestamp,boolean isSessionStart) {
		// An event more than 15 minutes from the current time gets a backdated session. Later
		// backdated events within 15 minutes of the event that opened that group reuse its ID. The
		// anchor time is not moved on reuse.
		if(Math.abs(eventTimestamp - System.currentTimeMillis()) > sessionIdValidityInterval) {
			if(Math.abs(lastBackdatedEventTime - eventTimestamp) <= sessionIdValidityInterval &&
					lastBackdateSessionId != null) {
				return new GetSessionIdResult(UUIDUtil.toShortString(lastBackdateSessionId),
						false, true,0);
			} else {
				lastBackdatedEventTime = eventTimestamp;
				lastBackdateSessionId = UUID.randomUUID();
				return new GetSessionIdResult(UUIDUtil.toShortString(lastBackdateSessionId),
						true, true,0);
			}
		}
		if(sessionIdIOFailure) {
			// After any session file I/O failure, every call returns the nil ID and never reports
			// a new session.
			return new GetSessionIdResult(UUIDUtil.toShortString(UUIDUtil.NIL),false, false,0);
		}
		boolean newId = false;
		// The in-memory check avoids disk I/O. Only after 15 minutes without a reload or session
		// start is the file consulted, and that may still adopt another process's ID.
		if(!isSessionValid()) {
			synchronized (lock) {
				newId = loadOrCreateSessionId();
			}
			sessionLastActiveTime = System.currentTimeMillis();
		} else if(isSessionStart) {
			sessionLastActiveTime = System.currentTimeMillis();
		}
		mayTouchSessionIdFile();
		GetSessionIdResult r = new GetSessionIdResult(UUIDUtil.toShortString(currentSessionId),
				newId,false,eventTimestamp);
		// Only newly created IDs are published. A process that adopted an existing ID from disk
		// leaves currentSessionRes unset.
		if(newId) {
			currentSessionRes = r;
		}
		return r;
	}

	private static File getSessionIDFilePath() {
		return new File(Storage.getNoBackupFilesDir(RT.getApplication()), "sessionid.txt");
	}

	private static File getSessionIdLockFilePath() {
		return new File(Storage.getNoBackupFilesDir(RT.getApplication()), "sessionid.txt.lock");
	}

	public static String getCurrentSessionId() {
		// Returns the nil ID until this process has created a session ID.
		return currentSessionRes == null ? UUIDUtil.toShortString(UUIDUtil.NIL) : currentSessionRes.sessionId;
	}

	public static GetSessionIdResult getCurrentSessionRes() {
		return currentSessionRes;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static void init() {
		// The settings lookup runs outside the lock. Only the assignment is guarded.
		String deviceId = Settings.Secure.getString(RT.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		synchronized (lock) {
			AtomicIdentifiers.deviceId = deviceId;
		}
	}
}
