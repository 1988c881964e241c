package com.garrotec.podcaster.lib.webclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Cache Manager provides simplistic caching routines to allow limited-expiration caching
 * of images and json data. Images are stored as a MD5-encoded filename and json
 * strings are stored with {@link com.google.gson.GsonBuilder} for later inflation.
 */
public class CacheManager {
	public static final String TAG = "CacheManager";

	/**
	 * All cache modes are in seconds: an hour is 3600, half a day 43200 and a day 86400.
	 * getJsonWithCacheMode checks age only for positive values, so NONE, REFRESH and FOREVER all
	 * return any cached copy that can be read.
	 */
	public static final int CACHE_MODE_NONE = -2;
	public static final int CACHE_MODE_REFRESH = 0;
	public static final int CACHE_MODE_MINUTE = 60;
	public static final int CACHE_MODE_HOUR = CACHE_MODE_MINUTE * 60;
	public static final int CACHE_MODE_HALFDAY = CACHE_MODE_HOUR * 12;
	public static final int CACHE_MODE_DAY = CACHE_MODE_HOUR * 24;
	public static final int CACHE_MODE_FOREVER = -1;

	public static final int FETCH_FLAG_NONE = 0;
	public static final int FETCH_FLAG_FROM_CACHE = 1;
	
	/**
	 * {@link android.content.Context} reference needed to access cache path.
	 */
	private static Context mAppContext;
	
	/**
	 * Preferred initialization is from {@link android.app.Application}
	 * @param context Specifies the {@link android.content.Context} reference of the application.
	 */
	public static void init(Context context) {
		// Stores the application context rather than the one passed in. init must run before any
		// path is built.
		mAppContext = context.getApplicationContext();
	}
	
	/**
	 * Get the absolute path on the file system to scan for matching files.
	 * @return The absolute path of the cache files on this device.
	 */
	public static String getCachePath() {
		// Appends a separator only when one is missing, so ".../cache" and ".../cache/" both
		// become ".../cache/cm".
		String result = Utils.getCacheDir(mAppContext);
		if(result.charAt(result.length() - 1) != File.separatorChar) {
			result = result + File.separatorChar;
		}
		result = result + "cm";
		return result;
	}

	/**
	 * Computes the age of a file in SECONDS.
	 * @param filename Name of the file to examine.
	 * @return Returns the age of the file in SECONDS.
	 */
	public static long getAgeOfFile(String filename) {
		// Returns -1 when the file does not exist. Integer division truncates, so 1999 ms counts
		// as 1 second.
		long fileAge = -1;
		final File file = new File(filename);
		if(file.exists()) {
			final long last = file.lastModified();
			fileAge = (System.currentTimeMillis() - last) / 1000;
		}
		return fileAge;				
	}

	/**
	 * Retrieve the current file age for a cached image in the "images" folder, in seconds.
	 * @param filename Name of the file to query age.
	 * @return the age of the file in seconds, or -1 if file does not exist.
	 */
	public static long getAgeOfImage(String filename) {
		return getAgeOfFile(getUniqueFilename(filename, "images", null));
	}
	
	/**
	 * Look for an existing JSON file matching the filename specified. If not found, return null.
	 * @param filename Name of the file containing json string to inflate.
	 * @return A json object if found on the file system.
	 */
	public static JsonObject getJson(String filename) {
		// Any failure to open or parse the file is logged and returns null, the same as a cache
		// miss.
		JsonObject result = null;

		try {
			final String file = getUniqueFilename(filename, "json", ".json");
			final FileInputStream stream = new FileInputStream(file);
			final GsonBuilder gb = new GsonBuilder();
			final Gson gson = gb.setPrettyPrinting().create();
			try (JsonReader reader = gson.newJsonReader(new InputStreamReader(stream))) {
				result = gson.fromJson(reader, JsonObject.class);
			}
			Log.d(TAG, "Read json from file " + file);
		} catch(Exception ex) {
			Log.e(TAG, "Failed to read json file: " + ex.getMessage());
		}

		return result;
	}

	/**
	 * Retrieve the current file age for this json file, in seconds.
	 * @param filename Name of the file to query age.
	 * @return the age of the file in seconds, or -1 if file does not exist.
	 */
	public static long getAgeOfJson(String filename) {
		final String file = getUniqueFilename(filename, "json", ".json");
		return getAgeOfFile(file);
	}

	/**
	 * Get json from the cache with a specified expiration.
	 * @param filename Identifying name of the file containing the json string.
	 * @param cacheSeconds Cache expiration time, in seconds.
	 * @return Returns a json object if it exists in the cache path and is not expired.
	 * If it does not exist in the cache path, returns null.
	 */
	public static JsonObject getJsonWithCacheMode(String filename, int cacheSeconds) {
		JsonObject result = null;
		// A null or empty name is never looked up and returns null.
		if(filename != null && filename.length() > 0) {
			boolean checkCache = haveJson(filename);
			if(checkCache) {
				result = getJson(filename);
				// When cacheSeconds is 0 or negative, a readable cached object is returned
				// whatever its age.
				if(result != null && cacheSeconds > 0) {
					long age = getAgeOfJson(filename);
					// An age of -1 means the file vanished after being read. That counts as
					// expired, so the result becomes null.
					if(age >= 0 && age <= cacheSeconds) {
						Log.d(TAG, "Found json file for " + filename + " in cache. Age is " + age + " with cache mode " + cacheSeconds + " -- not refreshing");
					}
					else {
						Log.d(TAG, "Found json file for " + filename + " in cache. Age is " + age + " with cache mode " + cacheSeconds + " -- expired and needs refresh");
						// too old, null the string
						result = null;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Save json object as a cached file.
	 * @param filename Identifying name of the file to store.
	 * @param json Json object to store as text in cache.
	 */
	public static void putJson(String filename, JsonObject json) {
		// Overwrites any existing file for this name, which also resets its age to zero.
		final String file = getUniqueFilename(filename, "json", ".json");

		try{
			final GsonBuilder gb = new GsonBuilder();
			final Gson gson = gb.setPrettyPrinting().create();
			try (JsonWriter writer = gson.newJsonWriter(new FileWriter(file))) {
				writer.setIndent("  ");
				gson.toJson(json, writer);
			}
			Log.d(TAG, "Saved json to file " + file);
		} catch(Exception ex) {
			Log.e(TAG, "Failed to save json to file: " + ex.getMessage());
		}
	}

	/**
	 * Test if a cached image exists in the given folder.
	 * @param filename Identifying name of the file to locate.
	 * @param folderName Name of the cache folder holding the image.
	 * @return Whether or not the file is found in the current cache.
	 */
	public static boolean haveImage(String filename, String folderName) {
		return isCached(filename, folderName, null);
	}
	
	public static Bitmap getImage(String filename, String folderName) {
		Bitmap bitmap = null;
		try {
			final String file = getUniqueFilename(filename, folderName, null);
			try (FileInputStream stream = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(stream);
				BitmapFactory.decodeStream(stream);
			}
		} catch(Exception ex) {
			Log.e(TAG, "Failed to decode bitmap: " + ex.getMessage());
		}
		return bitmap;
	}
	
	public static void putImage(Bitmap bitmap, String filename, String folderName) {
		if(bitmap != null) {
			try {
				String file = getUniqueFilename(filename, folderName, null);
				try (FileOutputStream stream = new FileOutputStream(file)) {
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
			}
			catch(Exception ex) {
				Log.e(TAG, "Failed to save bitmap: " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns an absolute path and filename for a cached resource from the filename provided.
	 * @param original Name of the file or uri identifying the source file.
	 * @param recordType Name of the type for the cache record.
	 * @param desiredExt File extension to be used for saving downloaded file.
	 * @return Full path and filename of the cached record result.
	 */
	public static String getUniqueFilename(String original, String recordType, String desiredExt) {
		String result = "";
		try {
			// The name is lowercased before hashing, so names differing only in case share one
			// cache file. A null name throws here and the method returns "".
			final String encoded = Utils.generateMD5(original.toLowerCase());
			String cachePath = getCachePath();

			if(recordType != null && recordType.length() > 0) {
				if(cachePath.charAt(cachePath.length() - 1) != File.separatorChar) {
					cachePath = cachePath + File.separatorChar;
				}
				cachePath = cachePath + recordType + File.separator;
			}

			// ensure file directory is ready
			File folderCheck = new File(cachePath);
			// Creates missing cache folders on demand. createNewFile on a path that mkdirs has
			// just made a directory does not replace it.
			if(!folderCheck.exists()) {
				folderCheck.mkdirs();
				folderCheck.createNewFile();
			}

			result = cachePath + encoded;

			if(desiredExt != null && desiredExt.length() > 0) {
				// Adds the dot if the caller left it out, so "json" and ".json" produce the same
				// file name.
				if(desiredExt.charAt(0) != '.') {
					result = result + ".";
				}
				result = result + desiredExt;
			}
		} catch(Exception ex) {
			Log.e(TAG, "Failed to create new file: " + ex.getMessage());
		}

		// Returns "" if any step failed. Callers then open or test an empty path, which fails in
		// their own handlers.
		return result;
	}

	/**
	 * Test if the file is found on the file system.
	 * @param original Identifying name of the file to locate.
	 * @param recordType Name of the type for the cache record.
	 * @param desiredExt File extension to be used for saving downloaded file.
	 * @return Whether or not the file is found in the current cache.
	 */
	public static boolean isCached(String original, String recordType, String desiredExt) {
		final String path = getUniqueFilename(original, recordType, desiredExt);
		return Utils.fileExists(path);
	}

	/**
	 * Test if a cached json file exists with the name specified.
	 * @param filename Identifying name of the file to locate.
	 * @return Whether or not the file is found in the current cache.
	 */
	public static boolean haveJson(String filename) {
		return isCached(filename, "json", ".json");
	}

	/**
	 * Remove all cached items from the cache path.
	 * @return true if the cache cleared successfully.
	 */
	public static boolean clearAll() {
		final String deletePath = getCachePath();
		// Removes the whole cache folder, including every group. The folders are recreated on the
		// next getUniqueFilename call.
		boolean result = Utils.fileRemoveDirectory(deletePath);
		Log.d(TAG, "Removed cache path " + deletePath + " result: " + result);
		return result;
	}

	/**
	 * Clear all files associated with a specific group, such as "images" or "json"
	 * @param groupName name of the group to clear from the cache.
	 * @return whether or not the clearing was successful.
	 */
	public static boolean clearGroup(String groupName) {
		String deletePath = getCachePath();
		if(deletePath.charAt(deletePath.length() - 1) != File.separatorChar) {
			deletePath = deletePath + File.separatorChar;
		}
		// The group name is appended as given, so it must match the recordType or folderName used
		// when storing, such as "images" or "json".
		deletePath = deletePath + groupName;
		boolean result = Utils.fileRemoveDirectory(deletePath);
		Log.d(TAG, "Removed cache group: " + deletePath + " result: " + result);
		return result;
	}
}
