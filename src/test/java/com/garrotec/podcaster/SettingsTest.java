/*
 * Opens each settings screen in SettingsActivity and drives its preferences by calling their
 * change and click listeners directly. It then checks what the rest of the app reads back:
 * AppSettings, the default PreferenceStore, the manager's seek values and the Firebase topic
 * subscriptions. The open helper chooses the screen and starting tab through intent extras,
 * settles, and returns the preference fragment by its tag. It keeps the activity in a field so
 * later steps can read the intents it started. The tests cover app-wide settings with their hidden
 * service menu and actions, deleting all data, a show's overrides against the app's values, and
 * the notification switches. The last test also covers a show load that is still pending when the
 * screen is destroyed.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.ThemedDirectoryChooser;
import com.garrotec.podcaster.view.episodes.ShowSettingsFragment;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The settings screens: app settings, a show's overrides, the show list, and notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * The latest activity built by open; the tests read the intents it started from here.
     */
    private Activity settings;

    /**
     * The show list fragment lives under the show tab, and every other fragment starts on the app
     * tab; show may be null for screens that are not about one show.
     */
    private PreferenceFragment open(String screen, String tag, String show) throws Exception {
        Intent intent = new Intent(home, SettingsActivity.class).putExtra("settings_screen", screen).putExtra("show", show)
                .putExtra("start_tab", tag.equals("SettingsShowListFragment") ? R.id.showItem : R.id.appItem);
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        StartApp.settle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Calls the listener directly, not setValue, so what is checked is the listener's own effect.
     */
    private static Preference change(PreferenceFragment screen, String key, Object value) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        return preference;
    }

    private static void click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void appSettingsChangeWhatTheCodeReadsAndTheirActionsRun() throws Exception {
        PreferenceFragment app = open("settings_app", "SettingsAppFragment", null);
        // The value arrives as the string "15", as a list or text preference delivers it, and
        // getSeekBackSeconds(null) reads the app-wide value as the number 15.
        change(app, "seek_back_seconds", "15");
        assertEquals(15, PodcastManager.getInstance(home).getSeekBackSeconds(null));
        change(app, "download_over_cellular", true);
        assertTrue(AppSettings.getInstance(home).getBool("download_over_cellular", false));

        assertNull(app.findPreference("service_menu"));
        // The service menu is absent until build_version has been tapped ten times.
        for (int tap = 0; tap < 10; tap++) {
            click(app, "build_version");
        }
        assertNotNull(app.findPreference("service_menu"));
        click(app, "service_test_notifications");
        assertTrue(PodcastManager.getInstance(home).getFirebase().isSubscribedTopic("podcaster-test"));
        click(app, "service_remove_recent");
        // The toast reports a count of 0 through remove_recent_result_format.
        assertEquals(String.format(home.getString(R.string.remove_recent_result_format), 0), ShadowToast.getTextOfLatestToast());
        click(app, "service_activate_apprater");
        assertTrue(com.garrotec.podcaster.lib.AppRater.sharedInstance(home).readyToRate());
        click(app, "delete_cached_data");
        assertEquals(home.getString(R.string.cache_deleted), ShadowToast.getTextOfLatestToast());

        // Turning night mode on first asks to apply the theme; choosing the negative button leaves
        // the stored value false even though the read defaults to true.
        change(app, "night_mode", true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.apply_theme), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartApp.runFor(1);
        assertFalse(AppSettings.getInstance(home).getBool("night_mode", true));

        click(app, "report_problem");
        // The problem report is launched through a chooser wrapping an ACTION_SEND_MULTIPLE mail
        // with a fixed subject.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Problem with Podcaster 1.0 on Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Storage permission is granted first so the click reaches the dialog and the directory
        // chooser, not a permission request.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(app, "download_location");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(1);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(ThemedDirectoryChooser.class.getName(), chooser.getComponent().getClassName());
        File chosen = new File(home.getFilesDir(), "downloads");
        chosen.mkdirs();
        // The chooser's reply uses result code 1 and the selected_dir extra, and the chosen path
        // lands in the default preference store.
        shadowOf(settings).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", chosen.getPath()));
        assertEquals(chosen.getPath(), PreferenceStore.defaultStore(home).getString("download_location", null));
    }

    @Test
    public void deletingAllDataBringsTheAppBackWithTheConfiguredShows() throws Exception {
        PodcastManager manager = PodcastManager.getInstance(home);
        // The weekly show is deleted beforehand, so its return after the wipe can only come from
        // the configured show list.
        manager.deleteShow(manager.findShow("weekly"));
        PreferenceFragment app = open("settings_app", "SettingsAppFragment", null);
        click(app, "delete_all_data");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one second for the dialog's work, then settles so the reload after the wipe has
        // finished.
        StartApp.runFor(1);
        StartApp.settle();
        assertNotNull(PodcastManager.getInstance(home).findShow("weekly"));
    }

    @Test
    public void aShowsOverridesWinOverTheAppsAndResetClearsThem() throws Exception {
        PreferenceFragment show = open("settings_show", "SettingsShowFragment", "daily");
        // A show-level value of 45 is stored under daily, while the app-wide value stays at 30.
        change(show, "seek_forward_seconds", "45");
        AppSettings settings = AppSettings.getInstance(home);
        assertEquals(45, settings.getInt("daily", "seek_forward_seconds", 0));
        assertEquals(30, settings.getInt("seek_forward_seconds", 0));

        PreferenceFragment list = open("settings_app", "SettingsShowListFragment", null);
        // The show list summarises a show with overrides as "Custom: " followed by the changed
        // setting's title.
        assertEquals("Custom: Skip Forward", list.findPreference("show_daily").getSummary().toString());

        show = open("settings_show", "SettingsShowFragment", "daily");
        ((ShowSettingsFragment) show).showResetDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(1);
        assertFalse(settings.contains("daily", "seek_forward_seconds"));
    }

    @Test
    public void notificationSwitchesSubscribeTheTopicsAndKeepTheirState() throws Exception {
        PreferenceFragment notifications = open("settings_notifications", "SettingsNotificationsFragment", null);
        PodcastManager manager = PodcastManager.getInstance(home);
        // All three configured shows start with their switch on and their topic subscribed.
        for (String uid : new String[] {"daily", "weekly", "members"}) {
            assertTrue(((TwoStatePreference) notifications.findPreference(uid)).isChecked());
            assertTrue(manager.getFirebase().isSubscribedTopic(uid));
        }
        change(notifications, "daily", false);
        assertFalse(manager.getFirebase().isSubscribedTopic("daily"));

        // Reopening the screen shows that the switch state was stored, not just held by the last
        // fragment.
        notifications = open("settings_notifications", "SettingsNotificationsFragment", null);
        assertFalse(((TwoStatePreference) notifications.findPreference("daily")).isChecked());
        assertTrue(((TwoStatePreference) notifications.findPreference("weekly")).isChecked());
        // Turning the general episode switch on subscribes daily's topic again.
        change(notifications, "episode_notifications", true);
        assertTrue(manager.getFirebase().isSubscribedTopic("daily"));

        // The latch keeps a background task busy, so the screen's own show load is queued behind
        // it.
        CountDownLatch leaving = new CountDownLatch(1);
        BackgroundTask.run(() -> {
            try {
                leaving.await(); // the screen's show load waits behind this until the screen is gone
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The screen goes through its whole lifecycle and is destroyed while its load is still
        // queued.
        Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().pause().stop().destroy();
        // Releasing the latch lets the queued load run after the screen is gone; the settle must
        // then finish without an exception.
        leaving.countDown();
        StartApp.settle();
    }
}
