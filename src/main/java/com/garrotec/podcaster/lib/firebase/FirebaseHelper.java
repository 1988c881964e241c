/*
 * Reads typed values from Firebase DataSnapshot objects and builds update maps containing only
 * values that differ from what a snapshot already holds. Every typed getter goes through
 * getObjectFromSnapshot and falls back to its default when the value is missing or of another
 * type; the put methods compare against that same lookup before writing into the caller's map.
 */
package com.garrotec.podcaster.lib.firebase;

import com.garrotec.podcaster.lib.Log;
import com.google.firebase.database.DataSnapshot;

import java.util.Map;

public class FirebaseHelper {
	public static final String TAG = "FirebaseHelper";

	public static boolean getBoolFromSnapshot(DataSnapshot snapshot, boolean defaultValue) {
		return getBoolFromSnapshotChild(snapshot, null, defaultValue);
	}

	/**
	 * A type mismatch gives the default: a stored String "true" returns defaultValue, not true.
	 */
	public static boolean getBoolFromSnapshotChild(DataSnapshot snapshot, String key, boolean defaultValue) {
		Object object = getObjectFromSnapshot(snapshot, key);
		if (object != null && object instanceof Boolean) {
			return (boolean) object;
		}
		return defaultValue;
	}

	public static double getDoubleFromSnapshot(DataSnapshot snapshot, double defaultValue) {
		return getDoubleFromSnapshotChild(snapshot, null, defaultValue);
	}

	public static double getDoubleFromSnapshotChild(DataSnapshot snapshot, String key, double defaultValue) {
		Object object = getObjectFromSnapshot(snapshot, key);
		// Only Double instances pass, so a stored Long 5 returns defaultValue rather than 5.0.
		if (object != null && object instanceof Double) {
			return (double)object;
		}
		return defaultValue;
	}

	public static long getLongFromSnapshot(DataSnapshot snapshot, long defaultValue) {
		return getLongFromSnapshotChild(snapshot, null, defaultValue);
	}

	public static long getLongFromSnapshotChild(DataSnapshot snapshot, String key, long defaultValue) {
		Object object = getObjectFromSnapshot(snapshot, key);
		if (object != null && object instanceof Long) {
			return (long)object;
		}
		return defaultValue;
	}

	/**
	 * Returns null for a null snapshot, an absent child or any exception, which is logged; callers
	 * treat null as missing.
	 */
	public static Object getObjectFromSnapshot(DataSnapshot snapshot, String key) {
		Object result = null;
		if (snapshot != null) {
			try {
				// In the case of a null key, we are retrieving the value from the snapshot itself
				if (key == null || key.length() <= 0) {
					// A null or empty key reads the snapshot's own value.
					result = snapshot.getValue();
				}
				// Otherwise, check for the object's existence and retrieve it
				else if (snapshot.hasChild(key)) {
					result = snapshot.child(key).getValue();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to lookup object for key: " + ex.getMessage());
			}
		}
		return result;
	}

	public static String getStringFromSnapshot(DataSnapshot snapshot, String defaultValue) {
		return getStringFromSnapshotChild(snapshot, null, defaultValue);
	}

	public static String getStringFromSnapshotChild(DataSnapshot snapshot, String key, String defaultValue) {
		Object object = getObjectFromSnapshot(snapshot, key);
		if (object != null && object instanceof String) {
			return (String)object;
		}
		return defaultValue;
	}

	/**
	 * Same as putValueIfChanged, so a null value leaves the map untouched.
	 */
	public static void putStringIfChanged(Map<String, Object> map, DataSnapshot snapshot, String key, String value) {
		putValueIfChanged(map, snapshot, key, value);
	}

	public static void putStringIfChangedAndNotEmpty(Map<String, Object> map, DataSnapshot snapshot, String key, String value) {
		// Make sure the value is valid first
		if (value != null && value.length() != 0) {
			// Check to see if our value already matches what we have stored in Firebase
			String existing = getStringFromSnapshotChild(snapshot, key, null);
			// A stored non-String reads as null here and is overwritten; with stored "A", value
			// "B" puts key to "B", value "A" puts nothing.
			if (existing == null || !existing.equals(value)) {
				// Store the new value since it was different
				map.put(key, value);
			}
		}
	}

	public static void putStringIfMissingOrEmpty(Map<String, Object> map, DataSnapshot snapshot, String key, String value) {
		if (value != null && value.length() != 0) {
			// The "" default makes a missing child and a non-String child count as empty, so both
			// get the new value.
			String existing = getStringFromSnapshotChild(snapshot, key, "");
			if (existing == null || existing.length() == 0) {
				map.put(key, value);
			}
		}
	}

	/**
	 * Null values are skipped, so this never adds a null entry; equality uses the stored object's
	 * equals, so Long 1 and Integer 1 differ and trigger a write.
	 */
	public static void putValueIfChanged(Map<String, Object> map, DataSnapshot snapshot, String key, Object value) {
		if (value != null) {
			Object object = getObjectFromSnapshot(snapshot, key);
			if (object == null || ! object.equals(value)) {
				map.put(key, value);
			}
		}
	}
}
