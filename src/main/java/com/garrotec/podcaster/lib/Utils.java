/*
 * Static helpers cover string encoding and number, time and size formatting, file and cache paths,
 * device identity, intent and back-stack building, deep-link and import routing, network and
 * package queries, and toasts and dialogs. The device id is found by trying a preference value,
 * then a file in shared storage, then ANDROID_ID, then the hardware serial, then a random UUID,
 * and any generated id is written back to both stores. Deep-link URIs are split into a command and
 * a parameter, and the command picks an episode list or web screen to open. Import URIs are opened
 * as streams and parsed asynchronously, with results added as shows on the main thread. The only
 * mutable state is the shared SQL date formatter, which stays null until setSQLDateFormatter
 * installs one.
 */
package com.garrotec.podcaster.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import com.garrotec.podcaster.MainActivity;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.firebase.RemoteConfigHelper;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.PodcastFetcher;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.activity.NowPlayingActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class Utils
{
	// constants
	public final static String TAG = "Utils";

	//-------------------------------------------------------------------------
	//	Utility methods
	//-------------------------------------------------------------------------

	// url decode
	public static String URLDecode(final String src) {
		// Starts from the raw input, so a decoding failure such as a malformed percent escape
		// returns the text unchanged. Form decoding also turns '+' into a space, so "a+b%2Fc"
		// becomes "a b/c".
		String result = src;
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "Failed to decode: " + src + ": " + ex.getMessage());
		}
		return result;
	}

	// url encode
	public static String URLEncode(final String src) {
		// Form encoding turns spaces into '+' and reserved characters into percent escapes, for
		// example "a b/c" becomes "a+b%2Fc". On failure the input is returned as is.
		String result = src;
		try {
			result = URLEncoder.encode(result, "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "Failed to encode " + src + ": " + ex.getMessage());
		}
		return result;
	}

	// check if it is OK to merge data or metadata for the show or episode
	public static boolean acceptMerge(long curVal, long newVal) {
		// With the default minimum of 1, a new value of zero or below never replaces the stored
		// one.
		long minValue = 1;
		return acceptMerge(curVal, newVal, minValue);
	}

	public static boolean acceptMerge(long curVal, long newVal, long minValue) {
		// Examples: cur 5, new 0 is rejected (below minimum); cur 0, new 7 is accepted; cur 7, new
		// 7 is rejected because nothing would change.
		return ((curVal != newVal) && (newVal >= minValue));
	}

	public static boolean acceptMerge(final String curVal, final String newVal) {
		int minSize = 1;
		return acceptMerge(curVal, newVal, minSize);
	}

	public static boolean acceptMerge(final String curVal, final String newVal, int minSize) {
		// A null current value with a non-empty new value is accepted, because equals(null) is
		// false. A null, too-short or identical new value is rejected.
		return ((newVal != null) && (newVal.length() >= minSize) &&
				(newVal.equals(curVal) == false));
	}

	// build intent to open back to the app
	public static Intent buildAppContentIntent(final Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP drops activities stacked above an existing MainActivity and SINGLE_TOP reuses
		// that instance instead of creating another. NEW_TASK lets the intent start from a
		// non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// build proper back stack for now playing screen
	public static TaskStackBuilder buildNowPlayingBackStack(final Context context,
															final PodcastState podcastState) {
		// Stack order is main screen, then playlist, then now playing, so Back from now playing
		// returns to the playlist and then to the main screen. podcastState must not be null; its
		// currentEpisode may be null.
		Intent rootIntent = buildAppContentIntent(context);
		Intent listIntent = buildPlaylistIntent(context);
		Intent nextIntent = buildNowPlayingIntent(context, podcastState.currentEpisode);
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		builder.addNextIntent(rootIntent);
		builder.addNextIntent(listIntent);
		builder.addNextIntent(nextIntent);
		return builder;
	}

	// build intent to open the specified episode
	public static Intent buildNowPlayingIntent(final Context context,
											   final PodcastEpisode episode) {
		// A null episode yields empty uids rather than nulls, so the receiving activity always
		// gets string extras.
		String showUid = (episode != null) ? episode.podcastUid : "";
		String episodeUid = (episode != null) ? episode.uid : "";
		return buildNowPlayingIntent(context, showUid, episodeUid);
	}

	public static Intent buildNowPlayingIntent(final Context context,
											   final String showUid,
											   final String episodeUid) {
		// Null uids are replaced by empty strings, so the "episode" and "show" extras are never
		// null.
		String realShowUid = (showUid != null) ? showUid : "";
		String realEpisodeUid = (episodeUid != null) ? episodeUid : "";
		Intent intent = new Intent(context, NowPlayingActivity.class);
		intent.putExtra("episode", realEpisodeUid);
		intent.putExtra("show", realShowUid);
		return intent;
	}

	// build playlist intent
	public static Intent buildPlaylistIntent(final Context context) {
		Intent intent = new Intent(context, EpisodeListActivity.class);
		// The "show" extra carries the literal "playlist" instead of a show uid, and the title is
		// read from the string resource on each call.
		intent.putExtra("show", "playlist");
		intent.putExtra("filter", 0);
		intent.putExtra("title", context.getString(R.string.playlist));
		return intent;
	}

	// check if we can open the requested uri
	public static boolean canOpenUri(final Context context, final String fullUri) {
		boolean result = false;
		Uri uri = Uri.parse(fullUri);
		if (uri != null) {
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			PackageManager manager = context.getPackageManager();
			// Counts any activity that resolves a VIEW intent for the uri; with query flags of 0,
			// no MATCH_DEFAULT_ONLY filter is applied.
			List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
			result = ((list != null) && (list.size() > 0));
		}
		return result;
	}

	// convert length in bytes to string with units to determine size
	@SuppressWarnings("all")
	public static String convertSizeToString(long length) {
		long megabytes;
		long gigabytes;
		long kilobytes;
		// Zero or negative sizes produce an empty string.
		if (length <= 0) {
			return "";
		} else {
			// Integer division truncates, and the largest unit with a non-zero count wins. For
			// example, 1,572,864 bytes gives 1536 KB, which is 1 MB, so the result is "1M" and not
			// "1.5M".
			gigabytes = (length / 1024 / 1024 / 1024);
			if (gigabytes > 0) {
				return "" + gigabytes + "G";
			} else {
				megabytes = (length / 1024 / 1024);
				if (megabytes > 0) {
					return "" + megabytes + "M";
				} else {
					kilobytes = (length / 1024);
					if (kilobytes > 0) {
						return "" + kilobytes + "K";
					}
				}
			}
			// Reached only for 1 to 1023 bytes, so any positive size shows as at least "1K".
			return "1K";
		}
	}

	// convert string into milliseconds
	public static long convertStringToMilliseconds(final String src) {
		// Returns 0 for empty or unparsable input, as convertStringToSeconds does.
		return convertStringToSeconds(src) * 1000;
	}

	// convert string into number of seconds
	public static long convertStringToSeconds(final String src) {
		long result = 0;
		try {
			if ((src == null) || (src.length() == 0)) {
				return 0;
			}
			// Fields are read from the right, and each step multiplies the weight by 60. For
			// example, "1:02:03" gives 3 + 2*60 + 1*3600 = 3723.
			if (src.contains(":")) {
				long seconds = 1L;
				// split drops trailing empty strings, so "5:" is read as 5. A leading ":30" leaves
				// an empty first item, which fails to parse.
				String items[] = src.split(":");
				for (int ii = items.length - 1; ii >= 0; --ii) {
					String item = items[ii];
					long curVal = Long.parseLong(item);
					result += (curVal * seconds);
					seconds *= 60L;
				}
			} else {
				result = Long.parseLong(src);
			}
		} catch (Exception ex) {
			// Any non-numeric field discards the partial sum and the whole result becomes 0.
			Log.e(TAG, "Failed to convert string to seconds: " + ex.getMessage());
			result = 0;
		}
		return result;
	}

	// convert time into hours:minutes:seconds format
	public static String convertTimeToString(long seconds) {
		// Negative durations are clamped, so they display as "0:00".
		if (seconds < 0) {
			seconds = 0;
		}
		// For example, 3723 gives hh 1, mm (3723-3600)/60 = 2 and ss 3, so the result is
		// "1:02:03". 125 seconds stays under an hour and prints as "2:05", with unpadded minutes.
		long hh = (seconds / 3600);
		long mm = ((seconds - (hh * 3600)) / 60);
		long ss = (seconds % 60);
		if (hh < 1) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d", mm, ss);
		} else {
			return String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss);
		}
	}

	// check if file can be read
	public static boolean fileCanRead(final String src) {
		boolean result = false;
		// A null or empty path is logged and reported as unreadable without touching the
		// filesystem. The other file checks below follow the same rule.
		if ((src != null) && (src.length() > 0)) {
			File file = new File(src);
			result = file.canRead();
		} else {
			Log.e(TAG, "Invalid src path provided.");
		}
		return result;
	}

	// check if file can be written
	public static boolean fileCanWrite(final String src) {
		boolean result = false;
		if ((src != null) && (src.length() > 0)) {
			File file = new File(src);
			result = file.canWrite();
		} else {
			Log.e(TAG, "Invalid src path provided.");
		}
		return result;
	}

	// check if file exists
	public static boolean fileExists(final String src) {
		boolean result = false;
		if ((src != null) && (src.length() > 0)) {
			File file = new File(src);
			result = file.exists();
		} else {
			Log.e(TAG, "Invalid src path provided.");
		}
		return result;
	}

	// remove file
	public static boolean fileRemove(final String src) {
		boolean result = false;
		if ((src != null) && (src.length() > 0)) {
			File file = new File(src);
			// The file is first renamed to its path with the current millisecond time appended,
			// and then that new name is deleted. The result is the delete result for the renamed
			// path, so it is false whenever the rename did not happen, including when src does not
			// exist.
			File temp = new File(src + System.currentTimeMillis());
			file.renameTo(temp);
			result = temp.delete();
		} else {
			Log.e(TAG, "Invalid src path provided.");
		}
		return result;
	}

	// remove directory
	public static boolean fileRemoveDirectory(final String src) {
		boolean result = false;
		if ((src != null) && (src.length() > 0)) {
			File srcDir = new File(src);
			// A path that is not an existing directory returns false without logging.
			if (srcDir.isDirectory() && srcDir.exists()) {
				boolean success;
				// listFiles returns null on an I/O error. In that case no children are removed,
				// but the directory delete below is still attempted.
				File fileList[] = srcDir.listFiles();
				if (fileList != null) {
					for (int ii = 0; ii < fileList.length; ++ii) {
						File file = fileList[ii];
						if (file.isDirectory()) {
							// Recurses depth-first because File.delete removes only empty
							// directories. Child failures are logged but do not change the result.
							success = fileRemoveDirectory(file.getAbsolutePath());
							Log.d(TAG, "Removing sub directory: " + file.getAbsolutePath() + " result: " + success);
						} else {
							success = file.delete();
							Log.d(TAG, "Removing file: " + file.getAbsolutePath() + " result: " + success);
						}
					}
				}
				// The result reflects only the top directory, so it is false if any child could
				// not be removed.
				result = srcDir.delete();
			}
		}
		return result;
	}

	// generate a unique device id
	public static String generateDeviceId(Context context) {
		String deviceId = null;
		try {
			// Fallback order is ANDROID_ID, then Build.SERIAL, then a random upper-case UUID. An
			// exception in either lookup also falls through to the UUID.
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ((deviceId != null) && (deviceId.length() > 0)) {
				return deviceId;
			}
			if ((Build.SERIAL != null) && (Build.SERIAL.length() > 0)) {
				return Build.SERIAL;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error fetching device id: " + ex.getMessage());
		}
		deviceId = UUID.randomUUID().toString().toUpperCase();
		return deviceId;
	}

	// generate an md5 checksum value from the string
	public static String generateMD5(final String src) {
		String result = "";
		if ((src != null) && (src.length() != 0)) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so non-ASCII input hashes by that
				// encoding.
				digest.update(src.getBytes());
				byte[] bytes = digest.digest();
				// The signum of 1 makes the digest a positive number. toString(16) drops leading
				// zeros, so a digest whose first byte is below 0x10 prints as 31 or fewer hex
				// digits and is left-padded to 32.
				BigInteger number = new BigInteger(1, bytes);
				String md5 = number.toString(16);
				while (md5.length() < 32) {
					md5 = "0" + md5;
				}
				result = md5;
			} catch (Exception ex) {
				Log.e(TAG, "Failed to generate MD5 checksum: " + ex.getMessage());
			}
		} else {
			Log.e(TAG, "Failed to generate md5 hash because string was empty");
		}
		// Empty string on null or empty input or on a digest failure, never null.
		return result;
	}

	// generate uid from file url
	public static String generateUidFromUrl(final String url) {
		String result = "";
		if ((url != null) && (url.length() != 0)) {
			String newUrl = url.toLowerCase().trim();
			// Only the first "://" counts, and everything up to and including it is dropped.
			int pos = newUrl.indexOf("://");
			if (pos >= 0) {
				newUrl = newUrl.substring(pos + 3);
			}

			// trim trailing slashes
			while (newUrl.length() > 0) {
				char last = newUrl.charAt(newUrl.length() - 1);
				if (last != '/') {
					break;
				} else {
					newUrl = newUrl.substring(0, newUrl.length() - 1);
				}
			}

			// nothing left after trimming
			if (newUrl.length() == 0) {
				Log.e(TAG, "Failed to create valid uid for url: " + url);
			} else {
				result = generateMD5(newUrl);
			}
		} else {
			Log.e(TAG, "Failed to create valid uid from url because url was empty");
		}
		return result;
	}

	// get application name
	public static String getAppName(Context context) {
		String defaultName = "Playapod";
		if (context == null) {
			return defaultName;
		} else {
			// The second argument of getString is a format argument, not a fallback. It appears
			// only where the app_name resource contains a format specifier. The fixed default is
			// returned only when there is no context.
			return context.getString(R.string.app_name, defaultName);
		}
	}

	// get application url
	public static String getAppURL(Context context) {
		if (context == null) {
			return "";
		} else {
			String shareAppName = getShareAppName(context);
			// The remote config key "app_url" overrides the default, which is built from the share
			// name lower-cased with Locale.US so it stays stable across device locales.
			String defaultAppUrl = "http://app.vendor.example/" + shareAppName.toLowerCase(Locale.US);
			return RemoteConfigHelper.sharedInstance(context).stringForKey("app_url", defaultAppUrl);
		}
	}

	// get application version
	public static String getAppVersion(Context context) {
		String result = "";
		try {
			if (context == null) {
				return result;
			}
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Empty string when there is no context or the package lookup throws.
			result = info.versionName;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to find myself: " + ex.getMessage());
		}
		return result;
	}

	// get application version code
	public static int getAppVersionCode(Context context) {
		int result = 0;
		try {
			if (context != null) {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				// 0 when there is no context or the lookup fails, which is below any real version
				// code.
				result = info.versionCode;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to find myself: " + ex.getMessage());
		}
		return result;
	}

	// get build store name
	public static String getBuildStoreName(Context context) {
		String buildStoreName = "partner";
		if (context == null) {
			return buildStoreName;
		} else {
			// The fixed literal is returned only without a context. Otherwise the store_name
			// resource decides, and isAmazonBuild and isGoogleBuild compare it case-insensitively.
			return context.getString(R.string.store_name);
		}
	}

	// get cache directory
	@TargetApi(9)
	public static String getCacheDir(Context context) {
		File externalCacheDir;
		// context must not be null. getExternalCacheDir returns null when external storage is
		// unavailable, and the code then stays with the internal cache.
		File cacheDir = context.getCacheDir();
		externalCacheDir = context.getExternalCacheDir();

		// determine which directory has more free space
		File bestCacheDir;
		if (externalCacheDir != null) {
			long internalFree = cacheDir.getFreeSpace();
			long externalFree = externalCacheDir.getFreeSpace();
			// External wins only with strictly more free bytes, so ties keep the internal cache.
			// The returned path always ends with a separator.
			if (externalFree > internalFree) {
				bestCacheDir = externalCacheDir;
			} else {
				bestCacheDir = cacheDir;
			}
		} else {
			bestCacheDir = cacheDir;
		}
		return bestCacheDir.getAbsolutePath() + File.separator;
	}

	// get cache directory with file
	@TargetApi(9)
	public static String getCacheDirWithFile(Context context, final String name, final String src) {
		// A non-empty name is created as a subdirectory of the chosen cache as a side effect.
		return getFullPathWithFile(getCacheDir(context), name, src);
	}

	// get data directory
	public static String getDataDir(Context context) {
		String result = "";
		if (context != null) {
			// Prefers the app's external files directory and falls back to internal storage when
			// that returns null. With no context the result is an empty string.
			File dataDir = context.getExternalFilesDir(null);
			if (dataDir == null) {
				dataDir = context.getFilesDir();
			}
			result = dataDir.getAbsolutePath();
		}
		return result;
	}

	// get data directory with file
	public static String getDataDirWithFile(Context context, final String name,
											final String src) {
		return getFullPathWithFile(getDataDir(context), name, src);
	}

	// get device id
	public static String getDeviceId(Context context) {
		// An empty stored id is treated as missing. A newly generated id is saved to both the
		// preference and the shared file, so later calls return the same value.
		String deviceId = getStoredDeviceId(context);
		if ((deviceId == null) || (deviceId.length() == 0)) {
			deviceId = generateDeviceId(context);
			saveDeviceId(context, deviceId);
		}
		return deviceId;
	}

	// get full path with directory and file
	public static String getFullPathWithFile(final String src, final String subDir,
											 final String fileName) {
		// Joins parts with exactly one separator between them. For example, ("/data/cache", "img",
		// "a.png") gives "/data/cache/img/a.png". src must be non-empty, because its last
		// character is read. A null src returns null.
		String result = src;
		if (result != null) {
			if (result.charAt(result.length() - 1) != File.separatorChar) {
				result += File.separatorChar;
			}
			if ((subDir != null) && (subDir.length() > 0)) {
				result += subDir;
				if (result.charAt(result.length() - 1) != File.separatorChar) {
					result += File.separatorChar;
				}
				// The subdirectory is created with mkdirs when missing, so callers get a usable
				// directory path even if they only wanted a name. A creation failure is only
				// logged.
				File check = new File(result);
				if (!check.exists()) {
					boolean success = check.mkdirs();
					Log.d(TAG, "Create directory at path: " + result + " result: " + success);
				}
			}
			// The file name is appended unchecked, and a null file name leaves the directory path
			// with its trailing separator.
			if (fileName != null) {
				result += fileName;
			}
		}
		return result;
	}

	// get gmt date
	public static Date getGMTDate() {
		// A Date is an instant, so the GMT calendar does not shift it. The GMT rendering comes
		// from the formatter in getSQLGMTDate.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
	}

	// get pixel font sizes from density size
	public static float getPixelFontSizeForDensitySize(Context context,
													   float densitySize) {
		if (context != null) {
			// SP units scale by density and the user's font scale. For example, 12sp at density
			// 2.0 and font scale 1.0 gives 24 px. Without a context the value is returned
			// unscaled.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, densitySize,
					context.getResources().getDisplayMetrics());
		}
		return densitySize;
	}

	// get pixels for density of device
	public static float getPixelsForDensity(Context context, float dips) {
		if (context != null) {
			// DIP units scale by density only. For example, 16dp on a 3.0 density screen gives 48
			// px.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
					context.getResources().getDisplayMetrics());
		}
		return dips;
	}

	// get rating url
	public static String getRatingURL(Context context) {
		if (context == null) {
			// With no context the store name is always the fixed literal, so this branch builds a
			// fixed URL. Otherwise the store details URL uses the app id from Podcaster.
			String buildStoreName = getBuildStoreName(context);
			return "http://app.vendor.example/podcaster?" + buildStoreName;
		} else {
			Podcaster podcaster = Podcaster.getInstance(context);
			return "https://play.google.com/store/apps/details?id=" + podcaster.getAppId();
		}
	}

	// get sql date formatter
	public static SimpleDateFormat getSQLDateFormatter() {
		// Null until setSQLDateFormatter installs one. Callers below then fall back to a default
		// date-time instance.
		return _sqlDateFormatter;
	}

	// get sql formatted gmt date
	public static String getSQLGMTDate() {
		return getSQLGMTDate(getGMTDate());
	}

	// get sql formatted gmt date
	public static String getSQLGMTDate(final Date date) {
		String result = "";
		try {
			DateFormat formatter = getSQLDateFormatter();
			if (formatter == null) {
				formatter = DateFormat.getDateTimeInstance();
			}
			// Sets GMT on the shared formatter itself, so a formatter installed through
			// setSQLDateFormatter stays in GMT after the first use.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = formatter.format(date);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to format SQL date: " + ex.getMessage());
		}
		// Empty string on failure, for example a null date.
		return result;
	}

	// get sql date from string
	public static Date getSQLGMTDate(final String src) {
		Date result = null;
		try {
			DateFormat formatter = getSQLDateFormatter();
			if (formatter == null) {
				formatter = DateFormat.getDateTimeInstance();
			}
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Returns null when the text does not match the formatter's pattern or src is null,
			// because the exception is caught.
			result = formatter.parse(src);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse date string: " + ex.getMessage());
		}
		return result;
	}

	// get app name used for sharing
	public static String getShareAppName(Context context) {
		if (context == null) {
			return "Playapod";
		} else {
			// As in getAppName, the second argument of getString is a format argument. The remote
			// config key "app_name" can override the result.
			String defaultName = context.getString(R.string.app_name_default, "Playapod");
			return RemoteConfigHelper.sharedInstance(context).stringForKey("app_name", defaultName);
		}
	}

	// get shared storage
	public static String getSharedDir() {
		String result = "";
		try {
			String dir = "TMSOFT";
			// A fixed folder under the external storage root, with a trailing separator. The
			// device id file lives here via getSharedDirWithFile. The result is empty if the
			// lookup throws.
			result = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dir + File.separator;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to get shared directory: " + ex.getMessage());
		}
		return result;
	}

	// get shared storage with file
	public static String getSharedDirWithFile(final String name, final String src) {
		return getFullPathWithFile(getSharedDir(), name, src);
	}

	// get stored preference device id
	private static String getStoredDeviceId(Context context) {
		if (context != null) {
			PreferenceStore preferenceStore = PreferenceStore.defaultStore(context);
			// A preference entry returns immediately even when empty, and getDeviceId then
			// regenerates. The shared file is read only when there is no context or no preference
			// entry.
			if (preferenceStore.contains("device_id")) {
				return preferenceStore.getString("device_id", null);
			}
		}
		String deviceIdFilePath = getSharedDirWithFile(null, ".device_id");
		if (fileExists(deviceIdFilePath)) {
			try {
				FileReader reader = new FileReader(deviceIdFilePath);
				BufferedReader buffReader = new BufferedReader(reader);
				// Only the first line of the file is used, which matches saveDeviceId writing just
				// the id.
				String deviceId = buffReader.readLine();
				buffReader.close();
				reader.close();
				if ((deviceId != null) && (deviceId.length() > 0)) {
					return deviceId;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to read device id file: " + ex.getMessage());
			}
		}
		return null;
	}

	// get themed context from activity
	public static Context getThemedContextFromActivityCompat(Activity activity) {
		Context result;
		if (activity == null) {
			result = null;
		} else if (activity instanceof AppCompatActivity) {
			// The action bar's themed context makes inflated views match the action bar theme.
			// Without an action bar, the application context is used, which carries no activity
			// theme.
			ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
			if (actionBar != null) {
				result = actionBar.getThemedContext();
			} else {
				result = activity.getApplicationContext();
			}
		} else {
			result = activity.getApplicationContext();
		}
		return result;
	}

	// get url from baseurl
	public static String getUrlFromBaseUrl(final String url, String baseUrl) {
		String result = url;
		if ((url != null) && (url.length() != 0)) {
			if (url.contains("//") == false) {
				try {
					URL baseURL = new URL(baseUrl);
					URL realURL = new URL(baseURL, url);
					// A malformed base URL throws, and the relative url is then returned as is.
					result = realURL.toString();
				} catch (Exception ex) {
					// ignore
				}
			}
		}
		return result;
	}

	// grant uri permission to all installed apps
	public static void grantUriPermissionToInstalledApps(Context context, Uri uri,
														 int modeFlags) {
		if (context == null) {
			return;
		}
		if (uri == null) {
			return;
		}
		PackageManager manager = context.getPackageManager();
		// Makes one grant call per installed application for the same uri and mode flags.
		List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : apps) {
			context.grantUriPermission(appInfo.packageName, uri, modeFlags);
		}
	}

	// handle an application import uri
	public static boolean handleImportUri(final Context ctx, Uri uri) {
		boolean result = false;
		if (ctx == null) {
			return result;
		}
		if (uri == null) {
			return result;
		}
		// Only content and file uris produce a stream. A null stream means nothing was imported,
		// and the method returns false without a toast.
		InputStream stream = openInputStreamForUri(ctx, uri);
		if (stream != null) {
			Utils.showShortToast(ctx, ctx.getString(R.string.importing_shows));
			try {
				// Parsing runs asynchronously. The handler is bound to the main looper, so toasts
				// and PodcastManager calls happen on the UI thread. A true result means parsing
				// started, not that any show was added.
				PodcastFetcher.parseLinesAsync(stream, new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// The stream is closed here once a String[] result arrives. An empty array
						// shows the no-shows toast instead of adding anything.
						if (msg.obj instanceof String[]) {
							String urls[] = (String[])msg.obj;
							if (urls.length == 0) {
								Utils.showShortToast(ctx, ctx.getString(R.string.import_no_shows_found));
							} else {
								PodcastManager manager = PodcastManager.getInstance(ctx);
								manager.addShowsByUrls(urls);
							}
							tryCloseHandle(stream);
						}
					}
				});
				result = true;
			} catch (Exception ex) {
				Log.e(TAG, "Failed to open uri: " + ex.getMessage());
				Utils.showShortToast(ctx, ctx.getString(R.string.error_importing_shows));
				// If starting the parse throws, the stream is closed at once, because the handler
				// will never see a result.
				tryCloseHandle(stream);
			}
		}
		return result;
	}

	// handle notification intent
	public static boolean handleNotificationIntent(final Context context, Intent intent) {
		boolean result = false;
		if ((context != null) && (intent != null)) {
			// Only intents carrying at least one of the uid, rss or link extras are handled.
			// Others return false without logging.
			if (intent.hasExtra("uid") || intent.hasExtra("rss") || intent.hasExtra("link")) {
				String title = "";
				if (intent.hasExtra("title")) {
					title = intent.getStringExtra("title");
				}
				String uid = intent.getStringExtra("uid");
				String rss = intent.getStringExtra("rss");
				String link = intent.getStringExtra("link");
				// The payload extras are removed after reading. Handling the same Intent object
				// again finds no payload and returns false.
				intent.removeExtra("uid");
				intent.removeExtra("rss");
				intent.removeExtra("link");
				PodcastManager manager = PodcastManager.getInstance(context);
				// Priority is a subscribed show uid, then an rss link, then a plain web link.
				// findShow is reached only after isSubscribed confirms the uid.
				if ((uid != null) && uid.length() > 0 && manager.isSubscribed(uid)) {
					Show show = manager.findShow(uid);
					manager.refreshShow(show, false);
					Intent listIntent = new Intent(context, EpisodeListActivity.class);
					listIntent.putExtra("show", uid);
					listIntent.putExtra("title", show.getTitle());
					context.startActivity(listIntent);
					result = true;
				} else if ((rss != null) && (rss.length() > 0)) {
					Intent webViewIntent = new Intent(context, WebActivity.class);
					webViewIntent.putExtra("name", context.getString(R.string.show_info));
					// When the uid is present but not subscribed, it is still passed along with
					// the rss link to the web screen.
					webViewIntent.putExtra("showUid", uid);
					webViewIntent.putExtra("showLink", rss);
					context.startActivity(webViewIntent);
					result = true;
				} else if ((link != null) && (link.length() > 0)) {
					Intent webViewIntent = new Intent(context, WebActivity.class);
					webViewIntent.putExtra("name", title);
					webViewIntent.putExtra("webLink", link);
					context.startActivity(webViewIntent);
					result = true;
				} else {
					Log.w(TAG, "Notification has unknown payload: " + intent.getExtras());
				}
			}
		}
		return result;
	}

	// handle a playapod uri
	public static boolean handlePlayapodUri(final Context context, final Uri uri) {
		if ((context == null) || (uri == null)) {
			return false;
		}
		// splitPlayapodUri always returns two non-null strings, so param can be checked for length
		// without a null test.
		String uriParts[] = splitPlayapodUri(uri);
		String command = uriParts[0];
		String param = uriParts[1];
		if ((command == null) || (command.length() == 0)) {
			return false;
		} else {
			Log.d(TAG, "Playapod command: " + command + " param: " + param);
			if (command.equalsIgnoreCase("podcast") && (param.length() > 0)) {
				PodcastManager podcastManager = PodcastManager.getInstance(context);
				if (podcastManager.isSubscribed(param)) {
					Show show = podcastManager.findShow(param);
					podcastManager.refreshShow(show, false);
					Intent localIntent = new Intent(context, EpisodeListActivity.class);
					localIntent.putExtra("show", param);
					localIntent.putExtra("title", show.getTitle());
					context.startActivity(localIntent);
					return true;
				}
			}
			if (command.equalsIgnoreCase("rss") && (param.length() > 0)) {
				String showUrl = Utils.URLDecode(param);
				Intent webViewIntent = new Intent(context, WebActivity.class);
				webViewIntent.putExtra("name", context.getString(R.string.show_info));
				webViewIntent.putExtra("showLink", showUrl);
				context.startActivity(webViewIntent);
			} else if (command.equalsIgnoreCase("link") && (param.length() > 0)) {
				String webLink = Utils.URLDecode(param);
				Intent webViewIntent = new Intent(context, WebActivity.class);
				webViewIntent.putExtra("webLink", webLink);
				context.startActivity(webViewIntent);
			} else {
				return false;
			}
		}
		return true;
	}

	// init utils
	public static void init(Context context, String storeName) {
		try {
			// The default store name is used only in the log line below. Nothing is stored, and
			// any lookup failure is only logged.
			if ((storeName == null) || (storeName.length() == 0)) {
				storeName = "Google";
			}
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			String appName = context.getString(packageInfo.applicationInfo.labelRes);
			String appVersion = packageInfo.versionName;
			String androidVersion = android.os.Build.VERSION.RELEASE;
			Log.i(TAG, appName + " " + appVersion + " store: " + storeName + " device: " + Build.MODEL + " android: " + androidVersion);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to retrieve package info: " + ex.getMessage());
		}
	}

	// check if this build is amazon build
	public static boolean isAmazonBuild(Context context) {
		// Case-insensitive comparison against getBuildStoreName, so without a context it checks
		// the fixed literal.
		return Utils.getBuildStoreName(context).equalsIgnoreCase("amazon");
	}

	// check if connected to wifi network
	@TargetApi(23)
	public static boolean isConnectedToWifi(Context context) {
		if (context == null) {
			return false;
		}
		NetworkInfo networkInfo;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// On API 23 and later, the active network must be connected and of wifi type. Earlier
			// releases query the wifi network info directly.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				networkInfo = connectivityManager.getActiveNetworkInfo();
				return ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));
			} else {
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				return ((networkInfo != null) && networkInfo.isConnected());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to query network connection: " + ex.getMessage());
		}
		return false;
	}

	// check if uri is content uri
	public static boolean isContentUri(Uri uri) {
		boolean result = false;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null) {
				// Scheme matching ignores case, and a uri without a scheme is never a content uri.
				result = scheme.equalsIgnoreCase("content");
			}
		}
		return result;
	}

	// check if uri is file uri
	public static boolean isFileUri(Uri uri) {
		boolean result = false;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null) {
				result = scheme.equalsIgnoreCase("file");
			}
		}
		return result;
	}

	// check if this build is google build
	public static boolean isGoogleBuild(Context context) {
		return Utils.getBuildStoreName(context).equalsIgnoreCase("google");
	}

	// check if package is installed
	public static boolean isInstalled(Context context, final String packageName) {
		boolean result = false;
		try {
			PackageManager manager = context.getPackageManager();
			// getPackageInfo throws when the package is not installed. That case, and any other
			// exception including a null context, returns false.
			PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
			if (packageInfo.versionCode >= 0) {
				result = true;
			}
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	// is screen width at least specified dp
	public static boolean isScreenWidthAtLeast(Context context, float widthDp) {
		boolean result = false;
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Width in dp is pixels divided by density in the current orientation. For example,
			// 1080 px at density 2.625 is about 411 dp.
			float width = metrics.widthPixels / metrics.density;
			result = (width >= widthDp);
		}
		return result;
	}

	// check if string is a uri
	public static boolean isUri(final String urlStr) {
		if ((urlStr == null) || (urlStr.length() == 0)) {
			return false;
		}
		Uri url = Uri.parse(urlStr);
		// Any non-empty scheme counts. For example, "mailto:a" and "localhost:8080" are true,
		// while "example.com/feed" has no scheme and is false.
		if ((url != null) && (url.getScheme() != null) &&
				(url.getScheme().length() != 0)) {
			return true;
		}
		return false;
	}

	// check if email address is valid
	public static boolean isValidEmail(final String address) {
		if ((address == null) || (address.length() == 0)) {
			return false;
		}
		// The whole address must match the platform email pattern, not just a substring.
		return Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}

	// check if uid is valid
	public static boolean isValidUid(final String name) {
		boolean result = false;
		if ((name != null) && (name.length() != 0)) {
			// Only ASCII letters and digits pass, so any '-', '_', space or non-ASCII letter
			// fails. A 32-digit hex MD5 uid passes, and an empty name fails.
			for (int ii = 0; ii < name.length(); ++ii) {
				char c = name.charAt(ii);
				boolean isLower = (c >= 'a') && (c <= 'z');
				boolean isUpper = (c >= 'A') && (c <= 'Z');
				boolean isDigit = (c >= '0') && (c <= '9');
				if (!(isLower || isUpper || isDigit)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	// move an item in a list
	public static boolean moveItemInList(List<?> list, int fromIndex, int toIndex) {
		boolean result = false;
		if (list != null) {
			int size = list.size();
			// An index outside 0..size-1 leaves the list untouched and returns false.
			if ((fromIndex >= 0) && (fromIndex < size)) {
				if ((toIndex >= 0) && (toIndex < size)) {
					// Moves the item with adjacent swaps, so the items in between shift by one.
					// For example, moving 0 to 2 in [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D].
					// Equal indices make no swaps and return true.
					if (fromIndex < toIndex) {
						for (int ii = fromIndex; ii < toIndex; ++ii) {
							Collections.swap(list, ii, ii + 1);
						}
					} else {
						for (int ii = fromIndex; ii > toIndex; --ii) {
							Collections.swap(list, ii, ii - 1);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	// return number with units of measurement for count values (1,000 = 1k)
	@SuppressWarnings("all")
	public static String numberAsStringWithUnitsOfMeasure(long number) {
		// One decimal place with rounding. For example, 1500 gives "1.5k" and 2,345,678 gives
		// "2.3m". Values below 1000, including negatives, print as plain integers.
		if (number >= 1000000) {
			// millions
			double millions = number / 1000000.0;
			return String.format(Locale.US, "%.1fm", millions);
		} else if (number >= 1000) {
			// thousands
			double thousands = number / 1000.0;
			return String.format(Locale.US, "%.1fk", thousands);
		} else {
			// regular number
			return Long.toString(number);
		}
	}

	// open input stream for uri
	private static InputStream openInputStreamForUri(final Context context, final Uri uri) {
		InputStream stream = null;
		if ((context == null) || (uri == null)) {
			return stream;
		}
		try {
			// Content uris go through the ContentResolver and file uris open their path directly.
			// Other schemes and any open failure return null.
			if (isContentUri(uri)) {
				ContentResolver resolver = context.getContentResolver();
				stream = resolver.openInputStream(uri);
			} else if (isFileUri(uri)) {
				stream = new FileInputStream(uri.getPath());
			} else {
				Log.i(TAG, "Ignoring intent data with unknown uri: " + uri);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to open uri: " + ex.getMessage());
		}
		return stream;
	}

	// make sure playapod is invoked
	public static void openPlayapod(final Context context) {
		if (context == null) {
			return;
		}
		try {
			// Launches the app by its custom-scheme VIEW intent. If no activity handles it, the
			// failure is only logged.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("com.tmsoft.playapod://"));
			context.startActivity(intent);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to open playapod by uri: " + ex.getMessage());
		}
	}

	// open url in external browser
	public static void openURL(final Context context, final String url) {
		openURL(context, url, true);
	}

	// open url
	public static void openURL(final Context context, final String url, boolean external) {
		try {
			if (external) {
				// The external browser intent adds NEW_TASK so it can start from a non-activity
				// context. The in-app WebActivity path does not add it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra("webLink", url);
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error opening URL: " + ex.getMessage());
			// Any launch failure shows an error toast, which needs a non-null context.
			Utils.showShortToast(context, context.getString(R.string.error_opening_url));
		}
	}

	// random number between a range with inclusive values
	public static int randInt(Random random, int min, int max) {
		if (min < max) {
			if (random == null) {
				random = new Random();
			}
			// nextInt is normally exclusive of the top value,
			// so add 1 to make it inclusive
			return min + random.nextInt((max - min) + 1);
		} else {
			// When min is not below max, min is returned without drawing a random number.
			return min;
		}
	}

	// restart application
	public static void restartApp(Context context) {
		if (context == null) {
			return;
		}
		// Only an Activity context is finished, together with its parent if there is one. Other
		// contexts only schedule the relaunch.
		if (context instanceof Activity) {
			//	finish the activity and its parent
			Activity activity = (Activity)context;
			if (activity.getParent() != null) {
				activity.getParent().finish();
			}
			activity.finish();
		}
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		// Uses the package's launcher intent when available and falls back to MainActivity.
		// CLEAR_TASK with NEW_TASK makes the relaunch start a fresh task.
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(context, MainActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so repeated
		// calls schedule only the newest relaunch.
		PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The relaunch is scheduled about 100 ms ahead. This method does not end the process
		// itself.
		long restartTime = System.currentTimeMillis() + 100;
		// API 23 and later uses the call that fires even while the device is idle. API 19 to 22
		// uses setExact, and older releases use set.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			Log.d(TAG, "Scheduled application restart with API level: M");
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restartTime, restartIntent);
		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
			Log.d(TAG, "Scheduled application restart with API level: KITKAT");
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, restartTime, restartIntent);
		} else {
			Log.d(TAG, "Scheduled application restart with API level: "+android.os.Build.VERSION.SDK_INT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, restartTime, restartIntent);
		}
	}

	// save device id
	private static void saveDeviceId(Context context, final String deviceId) {
		// The id is saved to the preference first, so a failed file write still leaves it stored.
		if (context != null) {
			PreferenceStore preferenceStore = PreferenceStore.defaultStore(context);
			preferenceStore.putString("device_id", deviceId);
		}
		try {
			String deviceIdFilePath = getSharedDirWithFile(null, ".device_id");
			if ((deviceIdFilePath != null) && (deviceIdFilePath.length() > 0)) {
				FileWriter writer = new FileWriter(deviceIdFilePath);
				// Only the id is written, with no newline, matching the single readLine in
				// getStoredDeviceId.
				writer.write(deviceId);
				writer.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to save device id to file: " + ex.getMessage());
		}
	}

	// send local broadcast
	public static void sendLocalBroadcast(Context context, final String action, final Bundle data) {
		// A missing context or an empty action is ignored without logging.
		if ((context == null) || (action == null) || (action.length() == 0)) {
			return;
		}
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtras(data);
		}
		// The local broadcast reaches only receivers registered with LocalBroadcastManager in this
		// process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// set sql date formatter
	public static void setSQLDateFormatter(SimpleDateFormat formatter) {
		// Null is ignored, so once set, the formatter cannot be cleared back to the fallback.
		if (formatter != null) {
			_sqlDateFormatter = formatter;
		}
	}

	// show alert
	public static void showAlert(Context context, final String title,
								 final String message) {
		if (context != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setMessage(message);
			// The OK button has no listener, so it only dismisses the dialog.
			alert.setPositiveButton(R.string.ok, null);
			alert.create().show();
		}
	}

	// show long toast
	public static void showLongToast(Context context, int resId) {
		if (context != null) {
			try {
				// A bad resource id is logged and no toast is shown.
				String str = context.getString(resId);
				showLongToast(context, str);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to lookup string: " + ex.getMessage());
			}
		}
	}

	// show long toast
	public static void showLongToast(Context context, final String msg) {
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	// show short toast
	public static void showShortToast(Context context, int resId) {
		if (context != null) {
			try {
				String str = context.getString(resId);
				showShortToast(context, str);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to lookup string: " + ex.getMessage());
			}
		}
	}

	// show short toast
	public static void showShortToast(Context context, final String msg) {
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	// split playapod uri
	private static String[] splitPlayapodUri(Uri uri) {
		// Always returns a two-element array that defaults to empty strings, which
		// handlePlayapodUri relies on.
		String result[] = {"", ""};
		if (uri != null) {
			String host = uri.getHost();
			String scheme = uri.getScheme();
			List<String> segments = uri.getPathSegments();
			boolean isProtocolHttp = scheme.contains("http");
			// Custom schemes use the host as the command. Http and https uris are accepted only
			// for the one matching host, and their command is the first path segment.
			if (isProtocolHttp == false || host.equalsIgnoreCase("deeplink.example")) {
				if ((host != null) && (host.length() > 0) && (!isProtocolHttp)) {
					result[0] = host;
				} else if (segments.size() > 0) {
					result[0] = segments.get(0);
				}
				if (result[0].length() != 0) {
					// the parameter is everything after "<command>/", e.g.
					// playapod://podcast/uid
					// playapod://rss/<url encoded feed address>
					String realUri = uri.toString();
					String realParam = result[0] + "/";
					int pos = realUri.indexOf(realParam);
					if (pos >= 0) {
						pos += realParam.length();
						if (pos >= 0 && pos < realUri.length()) {
							result[1] = realUri.substring(pos);
						}
					}
				}
			}
		}
		return result;
	}

	// try close handle
	public static boolean tryCloseHandle(Closeable handle) {
		// True only when close succeeds. A null handle returns false, and close failures are
		// logged.
		boolean result = false;
		if (handle != null) {
			try {
				handle.close();
				result = true;
			} catch (Exception ex) {
				Log.e(TAG, "Failed to close handle: " + ex.getMessage());
			}
		}
		return result;
	}

	// member variables
	private static SimpleDateFormat _sqlDateFormatter = null;
}
