/*
 * Lists shows as entries that open each show's own settings screen, with each entry's summary
 * naming which settings that show overrides. Shows load on a background task the first time the
 * view is made. addShowPreferences then adds one plain preference per eligible show under
 * show_settings, keyed show_ plus the guid. updateSummary is replaced so it reads the show's group
 * keys from AppSettings and turns each into a display title through getPreferenceTitle. Summaries
 * are redone in onStart, after a reset and when entries are added, so they track changes made on
 * the per-show screen.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.tomleykis.R;

import java.util.List;

public class ShowListSettingsFragment extends BaseSettingsFragment {
    /**
     * Kept across view re-creation; once filled, onViewCreated rebuilds the entries without
     * loading again.
     */
    private List<Show> shows;

    private void addShowPreferences() {
        if (!isAdded() || shows == null || shows.size() == 0) {
            return;
        }

        PreferenceCategory category = (PreferenceCategory)findPreference("show_settings");
        if (category != null) {
            for (int i = 0; i < shows.size(); i++) {
                Show show = shows.get(i);

                // Only shows with an identity and without flag 0x10000 get an entry
                if (!show.hasIdentity() || show.hasFlag(65536L)) {
                    continue;
                }

                // The show_ prefix lets onPreferenceClick and updateSummary pick out show entries
                // and recover the guid, so show_abc gives abc.
                String prefKey = "show_" + show.guid;

                // Create it if it doesn't already exist
                if (category.findPreference(prefKey) == null) {
                    Preference showPreference = new Preference(getActivity());
                    showPreference.setKey(prefKey);
                    showPreference.setTitle(show.getTitle());
                    showPreference.setPersistent(false);
                    showPreference.setOnPreferenceClickListener(this);
                    category.addPreference(showPreference);
                }

                // Set the summary
                updateSummary(prefKey);
            }
        }
    }

    /**
     * Refreshes the summary of every show that has an identity. Flagged shows are not skipped
     * here, but updateSummary ignores any key that has no entry.
     */
    private void updateShowSummaries() {
        if (shows == null || shows.size() == 0) {
            return;
        }

        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (!show.hasIdentity()) {
                continue;
            }

            String prefKey = "show_" + show.guid;
            updateSummary(prefKey);
        }
    }

    /**
     * Maps a stored setting key to display text. username uses its own string; any other key uses
     * the string resource named after the key plus _title, so fetch_limit looks up
     * fetch_limit_title. An unknown name makes getIdentifier return 0, getString then throws, and
     * the raw key is returned after logging.
     */
    private String getPreferenceTitle(String key) {
        try {
            Resources resources = getResources();
            if (key.equals("username")) {
                key = resources.getString(R.string.username);
            } else {
                key = resources.getString(resources.getIdentifier(key + "_title", "string", getActivity().getPackageName()));
            }
        } catch (Exception ex) {
            Log.e("SettingsShowListFragment", "Failed to look up string title for key: " + key + " : " + ex.getMessage());
        }
        return key;
    }

    @Override
    protected void updateSummary(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            String id = key.replace("show_", "");
            List<String> keys = AppSettings.getInstance(getActivity()).getGroupEntryKeys(id);
            if (keys.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < keys.size(); i++) {
                    String keyValue = keys.get(i);

                    // Skip certain settings
                    if (keyValue.equals("password") ||
                            keyValue.equals("error")) {
                        continue;
                    }

                    if (builder.length() > 0) {
                        builder.append(", ");
                    }

                    builder.append(getPreferenceTitle(keys.get(i)));
                }

                preference.setSummary(String.format("%s %s", getString(R.string.custom_settings), builder.toString()));
            } else {
                preference.setSummary(R.string.no_custom_settings);
            }
        }
    }

    @Override
    public boolean showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_shows);
        builder.setMessage(R.string.reset_shows_message);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shows != null && shows.size() > 0) {
                    for (int i = 0; i < shows.size(); i++) {
                        Show show = shows.get(i);

                        resetShowSettings(show.guid);

                        String key = "show_" + show.guid;
                        updateSummary(key);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_show_list);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.startsWith("show_")) {
            String id = key.replace("show_", "");
            if (id.length() > 0) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("settings_screen", "settings_show");
                intent.putExtra("show", id);
                startActivity(intent);

                return true;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible again, for example after returning from a
        // show's own settings, so summaries pick up overrides made there.
        updateShowSummaries();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        if (shows != null && shows.size() != 0) {
            addShowPreferences();
        } else {
            BackgroundTask.run(new Runnable() {
                @Override
                public void run() {
                    PodcastManager manager = PodcastManager.getInstance((Context) getActivity());
                    shows = manager.getAllShows();
                }
            }, new BackgroundTask.TaskListener() {
                @Override
                public void onTaskCompleted() {
                    setLoading(false);

                    // addShowPreferences checks isAdded itself, so a fragment that detached during
                    // loading adds nothing.
                    addShowPreferences();
                }

                @Override
                public void onTaskStarting() {
                    // The overlay is shown only when there is nothing to list yet.
                    setLoading(shows == null || shows.size() == 0);
                }
            });
        }
    }
}
