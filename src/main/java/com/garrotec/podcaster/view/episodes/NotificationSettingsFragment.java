/*
 * Notification settings screen with a master switch stored in AppSettings under
 * episode_notifications, plus one switch per show. Each show switch is bound to a push topic named
 * by the show's guid rather than to a stored value. onViewCreated loads all shows on a background
 * task; once it completes, addShowNotificationPreferences builds the per-show switches into
 * show_category. The master switch stores its value and subscribes or unsubscribes every show's
 * topic, while a show switch changes only its own topic. refreshPreference is overridden so that
 * show switches read their state from the Firebase manager's subscription check.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.view.View;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.firebase.FirebaseManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.Show;
import com.garrotec.tomleykis.R;

import java.util.List;

public class NotificationSettingsFragment extends BaseSettingsFragment {
    /**
     * Filled by the background task in onViewCreated. The builder and bulk-update methods return
     * early while it is null or empty.
     */
    private List<Show> shows;

    /**
     * Subscribes when value is true and unsubscribes when it is false; for a show switch the topic
     * is its key, the show guid.
     */
    private void setTopicSubscription(String topic, boolean value) {
        PodcastManager manager = PodcastManager.getInstance((Context) getActivity());
        if (value) {
            manager.getFirebase().subscribeTopic(topic);
        } else {
            manager.getFirebase().unsubscribeTopic(topic);
        }
    }

    /**
     * Applies one on/off value to the topic of every show that has an identity, then reloads each
     * switch from the subscription state so the switches follow the topic calls.
     */
    private void updateShowNotifications(boolean value) {
        if (shows == null || shows.size() == 0) {
            return;
        }

        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.hasIdentity()) {
                setTopicSubscription(show.guid, value);
                refreshPreference(show.guid);
            }
        }
    }

    private void addShowNotificationPreferences() {
        if (shows == null || shows.size() == 0) {
            return;
        }

        // The master switch comes from the XML and is wired here only once the shows are known.
        // setupPreference is not used for it, so its persistence stays as declared.
        SwitchPreference switchPreference = (SwitchPreference)findPreference("episode_notifications");
        if (switchPreference != null) {
            switchPreference.setOnPreferenceChangeListener(this);

            refreshPreference("episode_notifications");
        }

        PreferenceCategory category = (PreferenceCategory)findPreference("show_category");
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.hasIdentity()) {
                // Each switch is keyed by the show guid, which is also its topic name. The true
                // default is only a starting state; refreshPreference then sets it from the
                // current subscription.
                switchPreference = new SwitchPreference(getActivity());
                switchPreference.setKey(show.guid);
                switchPreference.setTitle(show.getTitle());
                switchPreference.setSummary(R.string.show_notifications_summary);
                switchPreference.setPersistent(false);
                switchPreference.setDefaultValue(true);
                switchPreference.setOnPreferenceChangeListener(this);
                category.addPreference(switchPreference);

                refreshPreference(show.guid);
            }
        }
    }

    @Override
    public boolean showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_notifications);
        builder.setMessage(R.string.reset_notifications_message);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateShowNotifications(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    @Override
    protected void refreshPreference(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            AppSettings settings = AppSettings.getInstance(getActivity());
            FirebaseManager manager = PodcastManager.getInstance((Context) getActivity()).getFirebase();

            if (preference instanceof TwoStatePreference) {
                TwoStatePreference twoStatePreference = (TwoStatePreference)preference;

                boolean existing = twoStatePreference.isChecked();
                boolean value;
                // Only the master switch has a stored value, and it is read unscoped. Any other
                // switch key is treated as a topic name, so a show switch is checked exactly when
                // that topic is subscribed. List preferences and summaries are not touched.
                if (key.equals("episode_notifications")) {
                    value = settings.getBool(key, existing);
                } else {
                    value = manager.isSubscribedTopic(key);
                }

                if (value != existing) {
                    twoStatePreference.setChecked(value);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_notifications);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Once attached, this always returns true, so the framework applies every change,
        // including non-switch preferences and non-Boolean values.
        if (!isAdded()) {
            return false;
        }

        String key = preference.getKey();
        AppSettings settings = AppSettings.getInstance(getActivity());
        if (preference instanceof TwoStatePreference) {
            if (newValue instanceof Boolean) {
                boolean value = (Boolean)newValue;
                if (key.equalsIgnoreCase("episode_notifications")) {
                    // The master value is stored unscoped, ignoring storeName, and then pushed to
                    // every show's topic.
                    settings.putBool("episode_notifications", value);
                    updateShowNotifications(value);
                } else {
                    setTopicSubscription(key, value);
                }
            }
        }

        return true;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The shows are fetched off the main thread and the per-show switches are built only after
        // that in onTaskCompleted, and only while the screen is still attached.
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                PodcastManager manager = PodcastManager.getInstance(rootView.getContext());
                shows = manager.getAllShows();
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskCompleted() {
                setLoading(false);

                if (isAdded()) addShowNotificationPreferences();
            }

            @Override
            public void onTaskStarting() {
                // The overlay stays visible until the show list has been loaded.
                setLoading(true);
            }
        });
    }
}
