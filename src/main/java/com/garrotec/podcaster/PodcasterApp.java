/*
 * Runs the app-wide start-up in a fixed order: logging and the uncaught-exception handler first,
 * then the cache, images, notification channels and default settings, then the podcast manager.
 * Until config_shows_loaded is stored, it loads the config's shows and subscribes each one to its
 * push topic. Remote config is opened last.
 */
package com.garrotec.podcaster;

import com.garrotec.podcaster.lib.CoreApp;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.LogExceptionHandler;
import com.garrotec.podcaster.lib.firebase.RemoteConfigHelper;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.lib.webclient.CacheManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.Show;

/**
 * The application: the start-up calls the rest of the app expects to have been made.
 */
public class PodcasterApp extends CoreApp {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.init(this, true);
        Thread.setDefaultUncaughtExceptionHandler(new LogExceptionHandler());
        CacheManager.init(this);
        ImageUtils.initFresco(this, false);
        NotificationChannels.createMediaChannel(this);
        NotificationChannels.createPushChannel(this);
        NotificationChannels.createAppChannel(this);
        AppSettings.getInstance(this).registerDefaults(this);

        PodcastManager manager = PodcastManager.getInstance(this);
        manager.init();
        // Topic subscriptions need the manager on; its sync stays off (FirebaseManager.syncEnabled).
        manager.getFirebase().setEnabled(true);
        PreferenceStore store = PreferenceStore.defaultStore(this);
        // The flag is written only after loading and subscribing, so a launch that dies before
        // then repeats both on the next start.
        if (!store.getBool("config_shows_loaded", false)) {
            Podcaster.getInstance(this).loadPodcastsFromConfig();
            // Reads the manager's shows after loadPodcastsFromConfig has run, so the config's
            // shows are among those subscribed.
            for (Show show : manager.getAllShows()) {
                manager.getFirebase().subscribe(show);
            }
            store.putBool("config_shows_loaded", true);
        }

        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(this);
        remoteConfig.init(false);
        remoteConfig.openRemoteConfig(null);
    }
}
