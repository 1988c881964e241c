/*
 * Keeps one shared settings store for the app, backed by the JSON file "settings.json", and fills
 * in default values for any setting it lacks. The first call to getInstance builds the store, and
 * every later caller gets that same object. registerDefaults asks the store to load
 * asynchronously. Once loading finishes, it reads each default from the app's integer and boolean
 * resources and writes it only under keys the store does not yet contain.
 */
package com.garrotec.podcaster.model;

import android.content.Context;
import android.content.res.Resources;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.settings.JsonStore;
import com.garrotec.tomleykis.R;

public class AppSettings extends JsonStore {
    /**
     * Created lazily under the class lock in getInstance, and never reset.
     */
    private static AppSettings instance;

    private AppSettings(Context context) {
        super(context, "settings.json");
    }

    /**
     * Only the context from the first call is used to build the store; contexts passed on later
     * calls are ignored.
     */
    public synchronized static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    /**
     * The defaults are written inside the load callback, after the stored values are in place, so
     * the contains checks see the saved settings.
     */
    public void registerDefaults(final Context context) {
        loadAsync(new LoadCompleteListener() {
            @Override
            public void onLoadComplete(JsonStore store) {
                Log.d("AppSettings", "Settings loaded.");

                // The load still runs when the context is null; only the default registration is
                // skipped, and any keys already saved stay untouched.
                if (context == null) {
                    Log.e("AppSettings", "Failed to register default settings: invalid context.");
                    return;
                }

                // Every default is read before any write, so a missing resource throws here before
                // anything is stored.
                Resources res = context.getResources();

                int seekForward = res.getInteger(R.integer.seek_forward_default);
                int seekBack = res.getInteger(R.integer.seek_back_default);
                int playbackType = res.getInteger(R.integer.playback_type_default);
                int autoDownload = res.getInteger(R.integer.auto_download_default);
                int autoDelete = res.getInteger(R.integer.auto_delete_default);
                int fetchLimit = res.getInteger(R.integer.fetch_limit_default);
                int playlistBehavior = res.getInteger(R.integer.playlist_behavior_default);
                int playbackRate = res.getInteger(R.integer.playback_rate_default);
                int sleepTimer = res.getInteger(R.integer.sleep_timer_default);

                boolean downloadOverCellular = res.getBoolean(R.bool.download_over_cellular_default);
                boolean episodeArtwork = res.getBoolean(R.bool.episode_artwork_default);
                boolean nightMode = res.getBoolean(R.bool.night_mode_default);
                boolean episodeNotifications = res.getBoolean(R.bool.episode_notifications_default);
                boolean filterListened = res.getBoolean(R.bool.filter_listened_default);
                int episodeOrder = res.getInteger(R.integer.episode_order_default);

                boolean remoteControlsSeek = res.getBoolean(R.bool.remote_controls_seek_default);

                boolean playlistAddDownloads = res.getBoolean(R.bool.playlist_add_downloads_default);
                boolean playlistAddPlays = res.getBoolean(R.bool.playlist_add_plays_default);

                // Each key is written only when absent, so a value the user saved is never
                // replaced. For example, a stored seek_forward_seconds keeps its value, while a
                // missing one gets seekForward.
                if (!contains("seek_forward_seconds")) putInt("seek_forward_seconds", seekForward);
                if (!contains("seek_back_seconds")) putInt("seek_back_seconds", seekBack);
                if (!contains("playback_type")) putInt("playback_type", playbackType);
                if (!contains("auto_download")) putInt("auto_download", autoDownload);
                if (!contains("auto_delete")) putInt("auto_delete", autoDelete);
                if (!contains("fetch_limit")) putInt("fetch_limit", fetchLimit);
                if (!contains("download_over_cellular")) putBool("download_over_cellular", downloadOverCellular);
                if (!contains("episode_artwork")) putBool("episode_artwork", episodeArtwork);
                if (!contains("night_mode")) putBool("night_mode", nightMode);
                if (!contains("playlist_behavior")) putInt("playlist_behavior", playlistBehavior);
                if (!contains("sleep_timer")) putInt("sleep_timer", sleepTimer);
                if (!contains("playback_rate")) putInt("playback_rate", playbackRate);
                if (!contains("episode_notifications")) putBool("episode_notifications", episodeNotifications);
                if (!contains("filter_listened")) putBool("filter_listened", filterListened);
                if (!contains("episode_order")) putInt("episode_order", episodeOrder);
                if (!contains("remote_controls_seek")) putBool("remote_controls_seek", remoteControlsSeek);
                if (!contains("playlist_add_downloads")) putBool("playlist_add_downloads", playlistAddDownloads);
                if (!contains("playlist_add_plays")) putBool("playlist_add_plays", playlistAddPlays);
            }
        });
    }
}
