/*
 * Settings screen for a single show. The show's guid arrives as the show argument and becomes the
 * store name, so the base class saves and reads values in that show's AppSettings group.
 * onViewCreated titles the action bar with the show's title and hands seven keys to
 * setupPreference. The episode_notifications switch is handled apart from stored values: its
 * changes subscribe or unsubscribe the show's push topic, and its state is read from the
 * subscription check. A changed playback_rate is also pushed to the media service when this show
 * is the one loaded in the player.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garrotec.podcaster.MediaServiceController;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.firebase.FirebaseManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.tomleykis.R;

public class ShowSettingsFragment extends BaseSettingsFragment {
    /**
     * Empty when the argument bundle has no show entry, and null when there is no bundle at all.
     */
    private String showId;

    /**
     * Prefers the support action bar and falls back to the activity title; the cast expects the
     * host to be an AppCompatActivity.
     */
    private void setActionBarTitle(CharSequence title) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            } else {
                activity.setTitle(title);
            }
        }
    }

    @Override
    public boolean showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_show);
        builder.setMessage(R.string.reset_show_message);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetShowSettings(showId);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    @Override
    protected void refreshPreference(String key) {
        // For the notification switch, the state comes from the topic named by showId rather than
        // from the key. All other keys go through the base refresh, scoped to the show's group.
        if (key.equalsIgnoreCase("episode_notifications")) {
            FirebaseManager manager = PodcastManager.getInstance((Context) getActivity()).getFirebase();
            Preference preference = findPreference(key);

            if (preference instanceof TwoStatePreference) {
                TwoStatePreference twoStatePreference = (TwoStatePreference)preference;
                boolean existing = twoStatePreference.isChecked();
                boolean value = manager.isSubscribedTopic(showId);

                if (value != existing) {
                    twoStatePreference.setChecked(value);
                }
            }
        } else {
            super.refreshPreference(key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            showId = bundle.getString("show", "");
            setStoreName(showId);
        }

        addPreferencesFromResource(R.xml.settings_show);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!isAdded()) {
            return false;
        }

        String key = preference.getKey();
        if (key.equalsIgnoreCase("episode_notifications")) {
            if (newValue instanceof Boolean) {
                boolean value = (Boolean)newValue;
                PodcastManager manager = PodcastManager.getInstance((Context) getActivity());
                if (value) {
                    manager.getFirebase().subscribeTopic(showId);
                } else {
                    manager.getFirebase().unsubscribeTopic(showId);
                }
                
                // The method returns true below, so the framework also applies the new value after
                // this refresh.
                refreshPreference(key);
            }
        } else if (super.onPreferenceChange(preference, newValue)) {
            if (key.equalsIgnoreCase("playback_rate")) {
                PodcastState state = PodcastManager.getInstance((Context) getActivity()).getPlayerState();
                if (state.isReady() && state.show.guid.equals(showId)) {
                    // The rate is read back as stored, in hundredths, so a stored 150 becomes
                    // speed 1.5, and the default of 100 means normal speed.
                    int rate = AppSettings.getInstance(getActivity()).getInt(showId, "playback_rate", 100);
                    MediaServiceController.getInstance(getActivity()).setPlaybackSpeed((float)rate / 100);
                }
            }
        }

        // Returns true for every change on an attached fragment, including switch changes that the
        // base rejected.
        return true;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The base overlay starts hidden, and this screen loads nothing in the background, so it
        // only makes sure the overlay stays off.
        setLoading(false);

        setActionBarTitle(PodcastManager.getInstance((Context) getActivity()).findShow(showId).getTitle());

        setupPreference("seek_forward_seconds");
        setupPreference("seek_back_seconds");
        setupPreference("playback_rate");
        setupPreference("fetch_limit");
        setupPreference("auto_delete");
        setupPreference("auto_download");
        // Wired like the other keys, but its refresh and change handling go through the overrides
        // above.
        setupPreference("episode_notifications");
    }
}
