/*
 * Keeps audience property events as files in a no-backup "properties" directory, one file per
 * event named eventName_time.ser. put first prunes the stored records for that event name, then
 * writes the new event and reads it back. getAll reads the stored files, drops unreadable ones,
 * and sorts the result from oldest to newest. Without history only the newest record per name is
 * kept; with history up to PROPERTY_LIMIT are kept.
 */
package com.raldavio.runtime.network;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.util.RuntimeLog;
import com.raldavio.runtime.util.Storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudienceProperties {

	public static class PropertyEvent {
		public String eventId;
		public String eventName;
		public EventData params;
		public long time;
		
		public PropertyEvent(String eventId, String eventName, EventData params, long time) {
			this.eventId = eventId;
			this.eventName = eventName;
			this.params = params;
			this.time = time;
		}
	}
	
	/**
	 * Reads the fields in the same order serialize writes them: id, name, time, then the
	 * EventData. Any failure is logged and returns null, so a corrupt file is skipped by getAll
	 * rather than ending the listing.
	 */
	private static PropertyEvent deserialize(File f) {
		try {
			DataInputStream ds = new DataInputStream(new FileInputStream(f));
			try {
				String id = ds.readUTF();
				String name = ds.readUTF();
				long time = ds.readLong();
				EventData params = new EventData(ds);
				return new PropertyEvent(id, name, params, time);
			} finally {
				ds.close();
			}
		} catch (Throwable e) {
			RuntimeLog.wtf("Property error", e);
			return null;
		}
	}
	
	public static List<PropertyEvent> getAll() {
		return getAll(null);
	}
	
	/**
	 * The file-name prefix is only a cheap pre-filter: "cart" also matches "cartSize_123.ser", so
	 * the deserialized name is compared exactly afterwards. A missing or unreadable directory
	 * yields an empty list.
	 */
	private static List<PropertyEvent> getAll(String name) {
		List<PropertyEvent> result = new ArrayList<PropertyEvent>();
		File[] children = getPropertiesDir().listFiles();
		if (children == null) return result;
		for (File child : children) {
			if (child.getName().endsWith(".ser")
					&& (name == null || child.getName().startsWith(name))) {
				PropertyEvent e = deserialize(child);
				if (e == null) continue;
				if (name == null || e.eventName.equals(name)) {
					result.add(e);
				}
			}
		}
		Collections.sort(result, new Comparator<PropertyEvent>() {
			@Override public int compare(PropertyEvent o1, PropertyEvent o2) {
				// Only the sign of the long difference is kept, so the cast to int cannot wrap for
				// large time gaps; the sort is ascending, oldest first.
				return (int)Math.signum(o1.time - o2.time);
			}
		});
		return result;
	}
	
	private static File getFile(PropertyEvent e) {
		// Two events with the same name and time map to the same file, so the later write replaces
		// the earlier one.
		return new File(getPropertiesDir(), e.eventName + "_" + e.time + ".ser");
	}
	
	private static File getPropertiesDir() {
		return Storage.getNoBackupFilesSubDirectory(RT.getApplication(), "properties");
	}
	
	private static final int PROPERTY_LIMIT = 100;
	
	/**
	 * Pruning runs even when params.isProperty is false. Without history, a stored record newer
	 * than time wins and null is returned; otherwise every record of that name is deleted. With
	 * history, the oldest records are deleted so that 99 remain: with 100 stored, subList(0, 1)
	 * removes the single oldest. Returns the copy read back from disk, or null.
	 */
	public static PropertyEvent put(String eventId, String eventName, EventData params, long time) {
		if (!params.keepPropertyHistory) {
			List<PropertyEvent> all = getAll(eventName);
			for (PropertyEvent e : all) {
				if (e.time > time) {
					return null;
				}
			}
			for (PropertyEvent e : all) {
				getFile(e).delete();
			}
		} else {
			List<PropertyEvent> all = getAll(eventName);
			if (all.size() >= PROPERTY_LIMIT) {
				for (PropertyEvent e : all.subList(0, all.size() - PROPERTY_LIMIT + 1)) {
					getFile(e).delete();
				}
			}
		}
		if (params.isProperty) {
			try {
				PropertyEvent e = new PropertyEvent(eventId, eventName, params, time);
				serialize(e, getFile(e));
				return deserialize(getFile(e));
			} catch (Throwable e) {
				RuntimeLog.wtf("Property error", e);
			}
		}
		return null;
	}
	
	private static void serialize(PropertyEvent e, File f) throws IOException {
		DataOutputStream ds = new DataOutputStream(new FileOutputStream(f));
		try {
			ds.writeUTF(e.eventId);
			ds.writeUTF(e.eventName);
			ds.writeLong(e.time);
			e.params.writeTo(ds);
		} finally {
			ds.close();
		}
	}
	
}
