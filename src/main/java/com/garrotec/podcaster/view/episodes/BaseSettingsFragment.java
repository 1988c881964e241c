/*
 * Shared base for the app's preference screens, which keeps preference widgets in step with values
 * held in AppSettings rather than in the framework's own preference storage. setupPreference turns
 * off framework persistence for each preference and routes its change and click events back here.
 * A change flows through onPreferenceChange into saveIntPreference or saveBooleanPreference.
 * refreshPreference then reads the stored value back into the widget, and updateSummary rewrites
 * list summaries. When storeName is set, values are written under that store. onCreateView
 * overlays a hidden LoadingView that subclasses toggle with setLoading, and the options menu
 * offers a reset dialog that subclasses replace with their own.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.view.LoadingView;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.tomleykis.R;

public abstract class BaseSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Created in onCreateView only when the root view is a ViewGroup, so it can stay null;
     * setLoading then does nothing.
     */
    private LoadingView loadingView;
    /**
     * True only while onOptionsItemSelected is running showResetDialog; isResetting exposes it.
     */
    private boolean resetting;
    /**
     * Names the AppSettings group used by the save and refresh calls, for example a show id when
     * ShowSettingsFragment calls setStoreName.
     */
    private String storeName;

    /**
     * Rewrites a ListPreference summary as its static title, a blank line, then the label of the
     * currently selected entry. Other preference types are left alone, and a null or empty key is
     * ignored.
     */
    protected void updateSummary(String key) {
        if (key == null || key.length() == 0) {
            return;
        }

        Preference preference = findPreference(key);
        if (preference == null) {
            Log.w("SettingsSharedFragment", "Failed to find preference for key: " + key);
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;

            String title = listPreference.getSummary().toString();
            String summary = "";

            // Strip off any list entries from this title
            if (title.contains("\n\n")) {
                // Each call appends the entry after a blank line, so the title is recovered as the
                // text before the first blank line. A summary of "Skip back\n\n30 seconds" yields
                // "Skip back", and the new entry replaces "30 seconds" instead of piling up.
                String[] lines = title.split("\n\n");

                if (lines.length > 0) {
                    title = lines[0];
                } else {
                    // split drops trailing empty strings, so a summary made only of blank lines
                    // gives an empty array and the title becomes empty.
                    title = "";
                }
            }

            summary = String.format("%s\n\n%s", title, listPreference.getEntry().toString());
            listPreference.setSummary(summary);
        }
    }

    /**
     * Parses the list value, which arrives as a string, and stores it as an int, scoped to
     * storeName when one is set. A detached fragment writes nothing. A parse or store failure is
     * caught and only logged, so an input of "abc" saves nothing.
     */
    protected void saveIntPreference(String key, String value) {
        try {
            Activity activity = getActivity();

            if (activity != null) {
                AppSettings settings = AppSettings.getInstance(activity);
                int intValue = Integer.parseInt(value);

                if (storeName != null && storeName.length() > 0) {
                    settings.putInt(storeName, key, intValue);
                } else {
                    settings.putInt(key, intValue);
                }
            }
        } catch (Exception ex) {
            Log.e("SettingsSharedFragment", "Failed to save preference as int: " + ex.getMessage());
        }
    }

    /**
     * Boolean counterpart of saveIntPreference, with the same store scoping, detached-fragment
     * check and catch-and-log handling.
     */
    protected void saveBooleanPreference(String key, boolean value) {
        try {
            Activity activity = getActivity();

            if (activity != null) {
                AppSettings settings = AppSettings.getInstance(activity);

                if (storeName != null && storeName.length() > 0) {
                    settings.putBool(storeName, key, value);
                } else {
                    settings.putBool(key, value);
                }
            }
        } catch (Exception ex) {
            Log.e("SettingsSharedFragment", "Failed to save preference as int: " + ex.getMessage());
        }
    }

    /**
     * Shows and animates the overlay, or stops and hides it; it is a no-op when onCreateView found
     * no ViewGroup to attach it to.
     */
    protected void setLoading(boolean isLoading) {
        if (loadingView != null) {
            if (isLoading) {
                loadingView.startAnimating();
                loadingView.show();
            } else {
                loadingView.stopAnimating();
                loadingView.hide();
            }
        }
    }

    /**
     * Default reset confirmation: confirming clears every stored setting, registers defaults again
     * and restarts the app, while cancel just dismisses. Returns true so the menu click counts as
     * handled.
     */
    protected boolean showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_settings);
        builder.setMessage(R.string.reset_all_message);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings settings = AppSettings.getInstance(getActivity());
                settings.clear();
                // Order matters here: if clear ran after registerDefaults, it would wipe the
                // defaults just written.
                settings.registerDefaults(getActivity());

                Utils.restartApp(getActivity());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    /**
     * Pulls the value stored under storeName's group into the widget, using the widget's current
     * value as the fallback, so a missing stored value leaves the widget unchanged. setValue or
     * setChecked runs only when the values differ. For example, a stored 15 against a widget value
     * of "30" sets the value to "15".
     */
    protected void refreshPreference(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            AppSettings settings = AppSettings.getInstance(getActivity());

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                int existing = Integer.valueOf(listPreference.getValue());
                int value = settings.getInt(storeName, key, existing);

                if (value != existing) {
                    listPreference.setValue(String.valueOf(value));
                }
            } else if (preference instanceof TwoStatePreference) {
                TwoStatePreference twoStatePreference = (TwoStatePreference)preference;

                boolean existing = twoStatePreference.isChecked();
                boolean value = settings.getBool(storeName, key, existing);

                if (value != existing) {
                    twoStatePreference.setChecked(value);
                }
            }

            // Refresh the summary to match the new value
            updateSummary(key);
        }
    }

    public boolean isResetting() {
        return resetting;
    }

    /**
     * Affects only save and refresh calls made after it.
     */
    public void setStoreName(String showId) {
        storeName = showId;
    }

    /**
     * Takes over a preference: routes its change and click events to this fragment and turns off
     * framework persistence, leaving AppSettings as the store. It then loads the current stored
     * value into the widget. Unknown keys are ignored.
     */
    protected void setupPreference(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            preference.setPersistent(false);

            refreshPreference(key);
        }
    }

    /**
     * Removes the six per-show overrides from the show's group, refreshing each widget right after
     * its removal so it shows whatever AppSettings now returns. Keys that have no widget on the
     * current screen are still removed, but are not refreshed.
     */
    protected void resetShowSettings(String showId) {
        AppSettings appSettings = AppSettings.getInstance(getActivity());
        appSettings.remove(showId, "seek_back_seconds");
        refreshPreference("seek_back_seconds");

        appSettings.remove(showId, "seek_forward_seconds");
        refreshPreference("seek_forward_seconds");

        appSettings.remove(showId, "playback_rate");
        refreshPreference("playback_rate");

        appSettings.remove(showId, "fetch_limit");
        refreshPreference("fetch_limit");

        appSettings.remove(showId, "auto_delete");
        refreshPreference("auto_delete");

        appSettings.remove(showId, "auto_download");
        refreshPreference("auto_download");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the reset item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading view is laid over the framework's list view: added last and filling the
        // parent so it sits on top, and starting hidden and not animating.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)rootView;

            loadingView = new LoadingView(rootView.getContext());
            loadingView.setText(getString(R.string.loading));
            loadingView.stopAnimating();
            loadingView.hide();

            ThemeUtils.applyLoadingTheme(loadingView);

            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loadingView.setLayoutParams(layoutParams);

            group.addView(loadingView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.resetItem) {
            // The flag brackets only the call that builds and shows the dialog. dialog.show()
            // returns without waiting for a button, so the flag is false again before the user
            // answers.
            resetting = true;

            boolean result = showResetDialog();

            resetting = false;
            return result;
        }
        return false;
    }

    /**
     * Saves the change itself and returns true only for list preferences, so the framework accepts
     * the new value. For switches it saves and refreshes but returns false, so the framework
     * leaves the value alone and the checked state comes from refreshPreference. A detached
     * fragment rejects every change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return false;
        }

        String key = preference.getKey();
        if (preference instanceof ListPreference) {
            if (newValue instanceof String) {
                saveIntPreference(key, (String) newValue);
            }

            refreshPreference(key);

            return true;
        } else if (preference instanceof TwoStatePreference) {
            if (newValue instanceof Boolean) {
                saveBooleanPreference(key, (boolean)newValue);
                refreshPreference(key);
            }
        }

        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
