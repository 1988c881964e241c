package com.garrotec.podcaster.lib.firebase;

import android.content.Context;

import com.garrotec.podcaster.lib.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Singleton wrapper over Firebase Remote Config; every getter returns the caller's default until a
 * fetch has succeeded and been activated.
 */
public class RemoteConfigHelper {
	public static final String TAG = "RemoteConfigHelper";


	public interface ConfigOpenListener {
		public void onConfigOpened();
	}


	private static RemoteConfigHelper	gConfigHelper			= null;

	private Context						appContext				= null;

	/**
	 * The Remote Config subsystem we use as the backing store for our remote values
	 */
	private FirebaseRemoteConfig		remoteConfig			= null;

	/**
	 * Have we initialized the application to use Firebase?
	 */
	private boolean						isInitialized			= false;

	/**
	 * Has Firebase provided us with available RemoteConfig values?
	 */
	private boolean                     isFetchedValuesActive   = false;


	private RemoteConfigHelper(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Creating RemoteConfigHelper with invalid context.");
		}
		appContext = context.getApplicationContext();
		remoteConfig = FirebaseRemoteConfig.getInstance();
	}


	public static synchronized RemoteConfigHelper sharedInstance(Context context) {
		if (gConfigHelper == null) {
			gConfigHelper = new RemoteConfigHelper(context);
		}
		return gConfigHelper;
	}


	public boolean boolForKey(String key, boolean defaultValue) {
		// Once fetched values are active, the remote value is returned even for unknown keys, and
		// the caller's default is no longer used.
		return isRemoteConfigAvailable() ? remoteConfig.getBoolean(key) : defaultValue;
	}

	public double doubleForKey(String key, double defaultValue) {
		return isRemoteConfigAvailable() ? remoteConfig.getDouble(key) : defaultValue;
	}

	public int getDefaultIdentifier() {
		return appContext.getResources().getIdentifier("remote_config_defaults", "xml", appContext.getPackageName());
	}

	/**
	 * Applies the settings only once per process; later calls with another mode have no effect.
	 */
	public void init(boolean isDeveloperMode) {
		if (! isInitialized) {
			Log.d(TAG, "Initializing RemoteConfig with developer mode: " + isDeveloperMode);
			FirebaseRemoteConfigSettings.Builder settingBuilder = new FirebaseRemoteConfigSettings.Builder();
			settingBuilder.setDeveloperModeEnabled(isDeveloperMode);
			remoteConfig.setConfigSettings(settingBuilder.build());

			// Mark that we have initialized the application
			isInitialized = true;
		}
	}

	public int intForKey(String key, int defaultValue) {
		// Narrows the long to int, so remote values outside the int range wrap around.
		return isRemoteConfigAvailable() ? (int) longForKey(key, defaultValue) : defaultValue;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public boolean isRemoteConfigAvailable() {
		return isFetchedValuesActive && isInitialized && remoteConfig != null;
	}

	public long longForKey(String key, long defaultValue) {
		return isRemoteConfigAvailable() ? remoteConfig.getLong(key) : defaultValue;
	}

	/**
	 * Must follow init; returns silently if values are already active, and the listener hears only
	 * of a successful fetch.
	 */
	public void openRemoteConfig(final ConfigOpenListener listener) {
		// Make sure remote config has not already been opened
		if (isRemoteConfigAvailable()) {
			Log.d(TAG, "RemoteConfig already open. Skipping open.");
			return;
		}
		else if (! isInitialized()) {
			Log.e(TAG, "RemoteConfig has not been initialized!");
			return;
		}

		// Setup the defaults from the appropriate resource
		int defaultResId = getDefaultIdentifier();
		// getIdentifier returns 0 when no remote_config_defaults XML resource exists.
		if (defaultResId == 0) {
			Log.w(TAG, "WARNING: No default container resource id provided.");
		}
		else {
			remoteConfig.setDefaults(defaultResId);
		}

		// Developer mode skips the cache; otherwise cached values are kept for an hour
		long cacheExpire = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;

		// Fetch the remote configuration values; cacheExpire is in seconds
		remoteConfig.fetch(cacheExpire).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// Now make sure the fetch was successful
				boolean successful = task.isSuccessful();
				Log.d(TAG, "RemoteConfig fetch complete. Successful: " + successful);
				if (successful) {
					remoteConfig.activateFetched();
					isFetchedValuesActive = true;
				}
				else {
					Log.e(TAG, "RemoteConfig fetch failed!");
				}

				// Inform the listener, if one was provided and the fetched values are active
				if (listener != null && isFetchedValuesActive) {
					listener.onConfigOpened();
				}
			}
		});
	}

	/**
	 * An empty or null remote string falls back to the caller's default, unlike the other getters.
	 */
	public String stringForKey(String key, String defaultValue) {
		if (isRemoteConfigAvailable()) {
			String retVal = remoteConfig.getString(key);
			if (retVal != null && retVal.length() != 0) {
				defaultValue = retVal;
			}
		}
		return defaultValue;
	}
}
