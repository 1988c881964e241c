package com.garrotec.podcaster.model;

import android.content.Context;
import android.content.res.Resources;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.settings.JsonStore;
import com.garrotec.tomleykis.R;

public class AppSettings extends JsonStore {
    private static AppSettings instance;

    private AppSettings(Context context) {
        super(context, "settings.json");
    }

    public synchronized static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    public void registerDefaults(final Context context) {
        loadAsync(new LoadCompleteListener() {
            @Override
            public void onLoadComplete(JsonStore store) {
                Log.d("AppSettings", "Settings loaded.");

                if (context == null) {
                    Log.e("AppSettings", "Failed to register default settings: invalid context.");
                    return;
                }

                Resources res = context.getResources();

                int sf = res.getInteger(R.integer.seek_forward_default);
                int sb = res.getInteger(R.integer.seek_back_default);
                int pt = res.getInteger(R.integer.playback_type_default);
                int ad = res.getInteger(R.integer.auto_download_default);
                int adel = res.getInteger(R.integer.auto_delete_default);
                int fl = res.getInteger(R.integer.fetch_limit_default);
                int pb = res.getInteger(R.integer.playlist_behavior_default);
                int pr = res.getInteger(R.integer.playback_rate_default);
                int sl = res.getInteger(R.integer.sleep_timer_default);

                boolean doc = res.getBoolean(R.bool.download_over_cellular_default);
                boolean ea = res.getBoolean(R.bool.episode_artwork_default);
                boolean nm = res.getBoolean(R.bool.night_mode_default);
                boolean en = res.getBoolean(R.bool.episode_notifications_default);
                boolean fld = res.getBoolean(R.bool.filter_listened_default);
                int eo = res.getInteger(R.integer.episode_order_default);

                boolean rcs = res.getBoolean(R.bool.remote_controls_seek_default);

                boolean pad = res.getBoolean(R.bool.playlist_add_downloads_default);
                boolean pap = res.getBoolean(R.bool.playlist_add_plays_default);

                if (!contains("seek_forward_seconds")) putInt("seek_forward_seconds", sf);
                if (!contains("seek_back_seconds")) putInt("seek_back_seconds", sb);
                if (!contains("playback_type")) putInt("playback_type", pt);
                if (!contains("auto_download")) putInt("auto_download", ad);
                if (!contains("auto_delete")) putInt("auto_delete", adel);
                if (!contains("fetch_limit")) putInt("fetch_limit", fl);
                if (!contains("download_over_cellular")) putBool("download_over_cellular", doc);
                if (!contains("episode_artwork")) putBool("episode_artwork", ea);
                if (!contains("night_mode")) putBool("night_mode", nm);
                if (!contains("playlist_behavior")) putInt("playlist_behavior", pb);
                if (!contains("sleep_timer")) putInt("sleep_timer", sl);
                if (!contains("playback_rate")) putInt("playback_rate", pr);
                if (!contains("episode_notifications")) putBool("episode_notifications", en);
                if (!contains("filter_listened")) putBool("filter_listened", fld);
                if (!contains("episode_order")) putInt("episode_order", eo);
                if (!contains("remote_controls_seek")) putBool("remote_controls_seek", rcs);
                if (!contains("playlist_add_downloads")) putBool("playlist_add_downloads", pad);
                if (!contains("playlist_add_plays")) putBool("playlist_add_plays", pap);
            }
        });
    }
}
