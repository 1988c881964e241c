/*
 * Builds the app-wide settings screen and acts on preference changes and taps. onCreateView wires
 * each preference through setupPreference, drops the download-location entry below API 23, and
 * hides a service category until the build entry is tapped ten times. onPreferenceChange saves
 * list and switch values into AppSettings, and onPreferenceClick dispatches on the preference key.
 * The taps lead to feedback mail with log attachments, a full data reset, a directory chooser that
 * is gated on storage permission, and service actions. Long jobs go through BackgroundTask and
 * show one shared progress dialog, and MediaServiceController is connected between onStart and
 * onStop.
 */
package com.garrotec.podcaster.view.episodes;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.garrotec.podcaster.MediaServiceController;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.AppRater;
import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.LoginManager;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.ThemedDirectoryChooser;
import com.garrotec.tomleykis.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SettingsAppFragment extends BaseSettingsFragment {

    private static final String TAG = "SettingsAppFragment";

    /**
     * The two request codes tell apart the chooser's result in onActivityResult and the permission
     * reply in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_DIRECTORY_CHOOSER = 10002;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 10001;

    /**
     * Static, so once unlocked the service menu stays visible for every new instance of this
     * fragment until the process ends.
     */
    private static boolean serviceMenuUnlocked = false;

    /**
     * Per-instance counter of taps on the build entry; a new fragment instance starts again from
     * zero.
     */
    private int buildTapCount = 0;
    /**
     * Holds the one dialog opened by showProgressDialog; it is null when no dialog is tracked.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept after the category is removed from the screen, so the build-tap unlock can add the same
     * object back.
     */
    private PreferenceCategory serviceCategory;

    public SettingsAppFragment() {
        //Required empty constructor
    }

    /**
     * Adds a FileProvider content URI for the file to the list only when the file exists and is
     * readable, so absent logs are skipped without error.
     */
    private void attachFile(ArrayList<Uri> uris, File file) {
        if (file.exists() && file.canRead()) {
            // The authority is built from the package name and must match the FileProvider
            // declared for the app, or getUriForFile fails.
            String authority = getActivity().getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(getActivity(), authority, file);
            if (uri != null) {
                // Size is logged in whole KiB by integer division, e.g. a 3000-byte file logs as
                // 2.
                Log.d(TAG, "Attaching file with size: " + file.length() / 1024);
                uris.add(uri);
                // On builds where Utils.isAmazonBuild is true, read access is also granted to
                // installed apps directly, beyond the flag that is set on the mail intent.
                if (Utils.isAmazonBuild(getActivity())) {
                    Utils.grantUriPermissionToInstalledApps(getActivity(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
    }

    /**
     * Returns true only when storage permission is held and the chooser activity was started; any
     * exception while building or starting it is logged and yields false.
     */
    @TargetApi(23)
    private boolean openDirectoryChooser() {
        boolean result = false;
        if (hasStoragePermission()) {
            try {
                PreferenceStore store = PreferenceStore.defaultStore(getActivity());
                // With no stored location the chooser opens at Utils.getDataDir, so the reset
                // button in the location dialog returns the user to that default.
                String directory = store.getString("download_location", null);
                if (directory == null) {
                    directory = Utils.getDataDir(getActivity());
                }

                Intent intent = new Intent(getActivity(), ThemedDirectoryChooser.class);
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName(getString(R.string.app_name))
                        .allowReadOnlyDirectory(false)
                        .allowNewDirectoryNameModification(true)
                        .initialDirectory(directory)
                        .build();
                intent.putExtra("config", config);
                startActivityForResult(intent, REQUEST_CODE_DIRECTORY_CHOOSER);
                result = true;
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open file picker: " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE through the support ContextCompat, so the check also works
     * below API 23.
     */
    private boolean hasStoragePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission; the answer arrives in onRequestPermissionsResult under
     * REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.
     */
    @TargetApi(23)
    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clears both Fresco's memory and disk image caches; it is used by the cache-delete tap and by
     * the full reset.
     */
    private void clearImageCaches() {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        imagePipeline.clearDiskCaches();
    }

    private void showProgressDialog(String message) {
        // Any earlier dialog is dismissed first so that progressDialog only ever refers to the one
        // on screen.
        dismissProgressDialog();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        // Non-cancelable and indeterminate, so the user cannot back out while the background job
        // runs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }


    /**
     * Rewrites every stored episode with fillDefaults and saves the whole list back; the progress
     * dialog is shown on start and a toast on completion.
     */
    private void generateDemoData() {
        //Generate demo data on a background thread and notify the user when finished
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                // The runnable reads getActivity itself because the fragment may have been
                // detached by the time the task runs.
                Activity activity = getActivity();
                if (activity == null) {
                    Log.e(TAG, "Error generating demo data: Context is invalid!");
                    return;
                }

                PodcastManager podcastManager = PodcastManager.getInstance(activity);

                // Every episode is loaded into memory at once and saved back in a single
                // saveEpisodes call.
                List<PodcastEpisode> episodes = podcastManager.getAllEpisodes(0, 0);
                for (int i = 0; i < episodes.size(); i++) {
                    PodcastEpisode episode = episodes.get(i);
                    episode.fillDefaults();
                }

                podcastManager.getDatabase().saveEpisodes(episodes);
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskCompleted() {
                // The dialog is dismissed even if the fragment was detached, but the toast needs
                // isAdded because getString requires an attached fragment.
                dismissProgressDialog();
                if (isAdded()) {
                    Utils.showLongToast(getActivity(), getString(R.string.demo_data_added));
                }
            }

            @Override
            public void onTaskStarting() {
                if (isAdded()) {
                    showProgressDialog(getString(R.string.demo_data_generating));
                }
            }
        });
    }

    /**
     * Wipes all user data, then reloads the bundled shows and restarts the app when the task
     * completes; it runs only after the confirmation dialog for delete_all_data.
     */
    private void resetAppData() {
        //Delete on a background thread and restart the app after the delete is complete
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    Log.e(TAG, "Error resetting app: Context is invalid!");
                    return;
                }

                //Log the user out before deleting data
                LoginManager loginManager = LoginManager.sharedInstance(activity);
                // Logout and stopping playback come before any deletion so that no session or
                // player keeps using data that is about to be removed.
                loginManager.logOut();

                //Stop playback if playing
                MediaServiceController serviceController = MediaServiceController.getInstance(activity);
                if (serviceController.isPlaying()) {
                    serviceController.stop();
                }

                //Clear now playing
                PodcastManager podcastManager = PodcastManager.getInstance(activity);
                podcastManager.stopPlayback();

                //Delete all shows
                List<Show> shows = podcastManager.getAllShows();
                for (int i = 0; i < shows.size(); i++) {
                    Show show = shows.get(i);
                    // Shows are deleted one by one through PodcastManager before the database
                    // reset, so any per-show cleanup that deleteShow does runs while its records
                    // still exist.
                    podcastManager.deleteShow(show);
                }

                //Clear the podcast database
                podcastManager.getDatabase().reset();

                //Recursively delete data directory
                String dataDir = Utils.getDataDir(activity);
                // A missing directory is skipped; a failed recursive delete is only logged and the
                // reset goes on.
                if (Utils.fileExists(dataDir)) {
                    if (!Utils.fileRemoveDirectory(dataDir)) {
                        Log.e(TAG, "Failed to delete data directory. See log for details.");
                    }
                }

                //Delete image caches
                clearImageCaches();

                //Recursively delete the cache directory
                String cacheDir = Utils.getCacheDir(activity);
                if (Utils.fileExists(cacheDir)) {
                    if (!Utils.fileRemoveDirectory(cacheDir)) {
                        Log.e(TAG, "Failed to delete cache directory. See log for details.");
                    }
                }

                //Clear local app prefs and settings
                PreferenceStore store = PreferenceStore.defaultStore(activity);
                // Both the preference store and AppSettings are cleared, and defaults are
                // registered again, before shows are reloaded, so the reload sees fresh settings.
                store.clear();

                AppSettings appSettings = AppSettings.getInstance(activity);
                appSettings.clear();
                appSettings.registerDefaults(activity);

                //Reload shows from config
                Podcaster.getInstance(activity).loadPodcastsFromConfig();

                //Refresh all shows
                podcastManager.refreshAllShows();
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskCompleted() {
                dismissProgressDialog();
                // The restart happens after the whole background job, so the app starts again with
                // only the reloaded default shows.
                Utils.restartApp(getActivity());
            }

            @Override
            public void onTaskStarting() {
                if (isAdded()) {
                    showProgressDialog(getString(R.string.delete_all_data_progress));
                }
            }
        });
    }

    /**
     * Exceptions from dismiss are logged and swallowed; in that case progressDialog is not reset
     * to null.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to dismiss dialog: " + ex.getMessage());
        }
    }

    /**
     * Adds fixed summaries for a few custom keys on top of the base class's handling.
     */
    @Override
    protected void updateSummary(String key) {
        super.updateSummary(key);

        // Null or empty keys return early, before findPreference is called.
        if (key == null || key.length() == 0) {
            return;
        }

        Preference preference = findPreference(key);
        if (preference == null) {
            Log.w(TAG, "Failed to find preference for key: " + key);
        }

        //Update custom preference summaries
        else if (key.equalsIgnoreCase("build_version")) {
            // The version summary is a fixed literal in the code, not read from the package info.
            preference.setSummary("7.0.2");
        } else if (key.equalsIgnoreCase("rate_app")) {
            preference.setSummary(getString(R.string.rate_app_summary));
        } else if (key.equalsIgnoreCase("report_problem")) {
            preference.setSummary(getString(R.string.report_problem_summary));
        } else if (key.equalsIgnoreCase("share_app")) {
            preference.setSummary(getString(R.string.share_app_summary));
        } else if (key.equalsIgnoreCase("user_id")) {
            //Nothing to update
        }
    }

    /**
     * Handles only the directory chooser's result with result code 1; the chosen path is saved
     * only if Utils.fileCanWrite accepts it, otherwise an alert is shown and the old setting
     * stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_DIRECTORY_CHOOSER && resultCode == 1) {
            // The chooser hands back the path in the selected_dir extra.
            String directory = intent.getStringExtra("selected_dir");

            //Reject read-only directories
            if (!Utils.fileCanWrite(directory)) {
                Log.d(TAG, "User has chosen read only download location: " + directory);
                Utils.showAlert(getActivity(), getString(R.string.download_location), getString(R.string.download_location_not_writable));
            } else {
                Log.d(TAG, "User has chosen writable download location: " + directory);
                PreferenceStore store = PreferenceStore.defaultStore(getActivity());
                store.putString("download_location", directory);
                Utils.showShortToast(getActivity(), getString(R.string.download_location_updated));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_app);
    }

    /**
     * Every key must be passed to setupPreference before the service category is removed, so its
     * hidden children are set up too when the category is added back later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupPreference("seek_back_seconds");
        setupPreference("seek_forward_seconds");
        setupPreference("playback_type");
        setupPreference("playback_rate");
        setupPreference("sleep_timer");

        setupPreference("playlist_behavior");
        setupPreference("playlist_add_downloads");
        setupPreference("playlist_add_plays");

        setupPreference("night_mode");
        setupPreference("episode_artwork");
        setupPreference("filter_listened");
        setupPreference("episode_order");
        setupPreference("fetch_limit");
        setupPreference("auto_download");
        setupPreference("auto_delete");
        setupPreference("download_over_cellular");

        //Download location is only configurable on API 23 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setupPreference("download_location");
        } else {
            // Below API 23 the entry is removed from download_category, and only when both exist
            // and the parent really is a PreferenceCategory.
            Preference downloadLocation = findPreference("download_location");
            if (downloadLocation != null) {
                Preference downloadCategory = (Preference) findPreference("download_category");
                if (downloadCategory != null && downloadCategory instanceof PreferenceCategory) {
                    PreferenceCategory category = (PreferenceCategory) downloadCategory;
                    category.removePreference(downloadLocation);
                }
            }
        }

        setupPreference("share_app");
        setupPreference("rate_app");
        setupPreference("more_apps");
        setupPreference("send_feedback");
        setupPreference("report_problem");
        setupPreference("delete_cached_data");
        setupPreference("delete_all_data");
        setupPreference("build_version");
        setupPreference("user_id");

        setupPreference("episode_notifications");
        setupPreference("remote_controls_seek");

        //Hidden service menu
        setupPreference("service_menu");
        setupPreference("service_test_notifications");
        setupPreference("service_remove_recent");
        setupPreference("service_clear_now_playing");
        setupPreference("service_demo_data");
        setupPreference("service_activate_apprater");
        setupPreference("service_view_apprater");
        // The cast assumes service_menu is declared as a PreferenceCategory in settings_app.
        serviceCategory = (PreferenceCategory) findPreference("service_menu");
        // Checks the static flag, so a screen rebuilt after the unlock keeps the menu.
        if (!serviceMenuUnlocked) {
            getPreferenceScreen().removePreference(serviceCategory);
        }

        return view;
    }

    /**
     * Returns true, letting the change stand, only while the fragment is attached to an activity;
     * a detached fragment rejects every change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean handled = false;

        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            final String key = preference.getKey();
            final AppSettings appSettings = AppSettings.getInstance(activity);

            // List values come in as strings and are handed to saveIntPreference; the summary is
            // refreshed even when the value is not a String.
            if (preference instanceof ListPreference) {
                if (newValue instanceof String) {
                    String value = (String) newValue;
                    saveIntPreference(key, value);

                    //Update playback speed if we changed it
                    if (key.equalsIgnoreCase("playback_rate")) {
                        PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
                        PodcastState podcastState = podcastManager.getPlayerState();
                        // The speed is read for the current show's guid when the player state is
                        // ready, otherwise with a null guid, so a per-show rate can override the
                        // global one.
                        String podcastGuid = podcastState != null && podcastState.isReady() ? podcastState.show.guid : null;
                        int speed = appSettings.getInt(podcastGuid, "playback_rate", 100);
                        // The stored rate is a percentage: 150 gives a speed of 1.5f, and the
                        // default of 100 gives 1.0f.
                        MediaServiceController.getInstance(activity).setPlaybackSpeed((float) speed / 100f);
                    }
                }
                refreshPreference(key);
            } else if (preference instanceof SwitchPreference) {
                if (newValue instanceof Boolean) {
                    // A night_mode change is not saved at once unless isResetting() reports true;
                    // the dialog decides whether it is kept.
                    final boolean value = (Boolean) newValue;

                    //Changing the theme requires an app restart
                    if (key.equalsIgnoreCase("night_mode") && !isResetting()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.apply_theme);
                        builder.setMessage(R.string.apply_theme_summary);
                        builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restart stores the new value and restarts the app so that the
                                // theme takes effect.
                                appSettings.putBool(key, value);
                                refreshPreference(key);
                                Utils.restartApp(getActivity());
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Revert the preference we tried to change
                                appSettings.putBool(key, !value);
                                // Cancel writes the opposite of the requested value and refreshes,
                                // so the switch shows the old state even though the change
                                // listener returned true.
                                refreshPreference(key);
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        appSettings.putBool(key, value);
                        refreshPreference(key);
                    }
                }
            }
            // Every attached case is reported as handled, including unknown preference types.
            handled = true;
        }
        return handled;
    }

    /**
     * Dispatches on the key, compared case-insensitively; the return value is true only for the
     * branches that set handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        boolean handled = false;

        final String key = preference.getKey();
        // A preference without a key cannot be matched, so it is reported as unhandled.
        if (key == null) {
            return false;
        }

        // Opens SettingsActivity on its notifications screen through the settings_screen extra.
        if (key.equalsIgnoreCase("episode_notifications")) {
            final Intent notificationSettings = new Intent(getActivity(), SettingsActivity.class);
            notificationSettings.putExtra("settings_screen", "settings_notifications");
            startActivity(notificationSettings);
        } else if (key.equalsIgnoreCase("rate_app")) {
            String ratingURL = Utils.getRatingURL(getActivity());
            Utils.openURL(getActivity(), ratingURL);
            handled = true;
        } else if (key.equalsIgnoreCase("share_app")) {
            PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
            podcastManager.shareApp(getActivity());
        } else if (key.equalsIgnoreCase("more_apps")) {
            Utils.openURL(getActivity(), "https://play.google.com/store/apps/developer?id=Example+Developer");
            handled = true;
        } else if (key.equalsIgnoreCase("report_problem") || key.equalsIgnoreCase("send_feedback")) {
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);

                // The app name comes from the package's label resource, and the version from
                // PackageInfo.
                String appName = getString(info.applicationInfo.labelRes);
                final boolean isBugReport = key.equalsIgnoreCase("report_problem");
                // For example, feedback on version 2.1 of an app labelled "Show" gives the subject
                // "Feedback for Show 2.1 on Android".
                String description = (isBugReport ? "Problem with" : "Feedback for") + " " + appName + " " + info.versionName + " on Android";

                Log.d(TAG, "Sending mail for: " + description);

                //Determine logged in user ID
                LoginManager loginManager = LoginManager.sharedInstance(getActivity());
                String userId = loginManager.getUserId();
                // A missing or empty user ID is written as N/A in the mail body.
                if (userId == null || userId.length() == 0) {
                    userId = "N/A";
                }

                Intent sendEmail = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendEmail.setType("message/rfc822");
                sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailhost.example"});
                String message = "\n\n\n---------------\n" +
                        "Application: " + Utils.getAppName(getActivity()) + "\n" +
                        "Application Version: " + info.versionName + " (" + info.versionCode + ")\n" +
                        "Application Store: " + Utils.getBuildStoreName(getActivity()) + "\n" +
                        "Device Firmware: " + Build.VERSION.RELEASE + "\n" +
                        "Device Model: " + Build.MODEL + "\n" +
                        "User ID: " + userId;
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, description);
                sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, message);

                // For bug reports, Wi-Fi state, transfer counts and all settings are logged first,
                // so they can end up in the log files attached just below.
                if (isBugReport) {
                    boolean wifiConnected = Utils.isConnectedToWifi(getActivity());
                    Log.d(TAG, "Device is connected to WiFi: " + wifiConnected);
                    TransfersManager transfersManager = TransfersManager.sharedInstance();
                    Log.d(TAG, "TransfersManager Active downloads: " + transfersManager.getActiveTransferCount() + " Queued downloads: " + transfersManager.getQueuedTransferCount());
                    Log.d(TAG, "App Settings:\n" + AppSettings.getInstance(getActivity()).toString());
                    // Up to two log files from the shared data folder are attached; unreadable or
                    // missing ones are left out, so the list may be empty.
                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    File log1 = new File(Utils.getDataDirWithFile(getActivity(), "shared", "log.txt"));
                    attachFile(uris, log1);

                    File log2 = new File(Utils.getDataDirWithFile(getActivity(), "shared", "log2.txt"));
                    attachFile(uris, log2);

                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen mail app read the
                    // FileProvider URIs in EXTRA_STREAM.
                    sendEmail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivity(Intent.createChooser(sendEmail, (isBugReport) ? getString(R.string.report_problem) : getString(R.string.send_feedback)));
            } catch (Exception ex) {
                Log.logException(TAG, "Error sending report or feedback: ", ex);
                Utils.showLongToast(getActivity(), getString(R.string.send_feedback_error));
            }
        } else if (key.equalsIgnoreCase("delete_all_data")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.warning_delete_all_data);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Deleting all application data and shutting down.");
                    resetAppData();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (key.equalsIgnoreCase("delete_cached_data")) {
            clearImageCaches();
            Utils.showShortToast(getActivity(), getString(R.string.cache_deleted));
            handled = true;
        } else if (key.equalsIgnoreCase("build_version")) {
            // The tenth tap resets the counter and unlocks the menu; taps one to nine do nothing
            // visible.
            buildTapCount++;
            if (buildTapCount == 10) {
                buildTapCount = 0;
                serviceMenuUnlocked = true;

                //Add the service menu preference if it wasn't already added
                PreferenceScreen screen = getPreferenceScreen();
                Preference service = screen.findPreference("service_menu");
                // The category is added only when the screen lacks it, so later rounds of ten taps
                // show no toast and add nothing.
                if (service == null) {
                    Utils.showShortToast(getActivity(), getString(R.string.service_menu_enabled));
                    // Re-adding the stored category object brings back its children with the setup
                    // already done in onCreateView.
                    screen.addPreference(serviceCategory);
                    service = serviceCategory.findPreference("service_remove_recent");
                    service.setOnPreferenceClickListener(this);
                }
            }
        } else if (key.equalsIgnoreCase("user_id")) {
            // The ID is copied only when a user is logged in, but the tap counts as handled either
            // way.
            LoginManager loginManager = LoginManager.sharedInstance(getActivity());
            if (loginManager.isUserLoggedIn()) {
                String userId = loginManager.getUserId();
                ClipData clip = ClipData.newPlainText(userId, userId);
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                Utils.showShortToast(getActivity(), getString(R.string.copied_to_clipboard));
            }
            handled = true;
        } else if (key.equalsIgnoreCase("download_location")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.download_location);

            final PreferenceStore store = PreferenceStore.defaultStore(getActivity());
            // Both an empty and a missing stored location are shown as (default).
            String directory = store.getString("download_location", "");
            if (directory == null || directory.length() == 0) {
                directory = "(default)";
            }

            builder.setMessage(String.format(getString(R.string.download_location_current), directory));
            builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without permission the request is made first, and onRequestPermissionsResult
                    // opens the chooser once it is granted.
                    if (hasStoragePermission()) {
                        openDirectoryChooser();
                    } else {
                        requestStoragePermission();
                    }
                }
            });

            builder.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removing the key makes openDirectoryChooser fall back to Utils.getDataDir.
                    store.remove("download_location");
                    Utils.showShortToast(getActivity(), getString(R.string.download_location_reset));
                }
            });

            builder.setNeutralButton(R.string.cancel, null);
            builder.create().show();

            handled = true;
        } else if (key.equalsIgnoreCase("service_test_notifications")) {
            Podcaster podcaster = Podcaster.getInstance(getActivity());
            String topic = podcaster.getTopic();
            // The topic gets a -test suffix, e.g. news becomes news-test; with no topic it is just
            // test.
            topic = topic == null ? "test" : topic + "-test";
            PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
            podcastManager.getFirebase().subscribeTopic(topic);

            String message = String.format(getString(R.string.test_notifications_message), topic);
            Utils.showAlert(getActivity(), getString(R.string.test_notifications), message);
        } else if (key.equalsIgnoreCase("service_remove_recent")) {
            PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
            List<Show> shows = podcastManager.getAllShows();
            int removed = 0;
            for (int i = 0; i < shows.size(); i++) {
                // Only the first episode returned by getEpisodes for each show is deleted; the
                // counter goes up only when deleteEpisode reports success, so three shows with one
                // of them empty give at most 2.
                Show show = shows.get(i);

                //Remove the first episode of each show from the recent list
                List<PodcastEpisode> episodes = podcastManager.getEpisodes(show.guid, 0, 1);
                if (episodes.size() > 0) {
                    PodcastEpisode episode = episodes.get(0);
                    if (podcastManager.getDatabase().deleteEpisode(episode.podcastUid, episode.uid)) {
                        removed++;
                    }
                }

            }

            // The format receives the count of removed episodes as its only argument.
            String format = getString(R.string.remove_recent_result_format);
            Utils.showShortToast(getActivity(), String.format(format, removed));
            handled = true;
        } else if (key.equalsIgnoreCase("service_clear_now_playing")) {
            PodcastManager podcastManager = PodcastManager.getInstance(getActivity());
            podcastManager.stopPlayback();
            Utils.showShortToast(getActivity(), getString(R.string.remove_now_playing_confirmed));
            handled = true;
        } else if (key.equalsIgnoreCase("service_demo_data")) {
            generateDemoData();
            handled = true;
        } else if (key.equalsIgnoreCase("service_activate_apprater")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            // Marks the rater as ready and then shows its description, so the toast reflects the
            // new state.
            rater.setReadyToRate();
            Utils.showLongToast(getActivity(), rater.description());
            handled = true;
        } else if (key.equalsIgnoreCase("service_view_apprater")) {
            AppRater rater = AppRater.sharedInstance(getActivity());
            Utils.showLongToast(getActivity(), rater.description());
            handled = true;
        }

        return handled;
    }

    /**
     * The decision reads the actual permission state again instead of grantResults, and the
     * chooser opens only when it is now granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (hasStoragePermission()) {
                openDirectoryChooser();
            } else {
                Utils.showShortToast(getActivity(), getString(R.string.download_location_permission));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Connects with null listeners so the media service stays bound while the screen is visible,
     * e.g. for the playback speed change.
     */
    @Override
    public void onStart() {
        super.onStart();

        MediaServiceController.getInstance(getActivity()).connect(null, null);
    }

    /**
     * Disconnects with a null listener, matching the connect made in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        MediaServiceController.getInstance(getActivity()).disconnect((MediaServiceController.MediaEventListener) null);
    }

    /**
     * Turns off the base class's loading state once the view exists, since preferences were added
     * in onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setLoading(false);
    }
}
