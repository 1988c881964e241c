/*
 * Shows one settings screen in a single container, chosen by the "settings_screen" extra.
 * "settings_app" is the default when the extra is missing or empty and has a bottom menu that
 * switches between app settings and the show list. "settings_notifications" shows notification
 * settings, and "settings_show" shows the settings for one show URL. Each show* method creates its
 * fragment on first use, keeps it in a field, and replaces the container under a fixed tag. It
 * uses the platform android.app fragment manager, not the support one.
 */
package com.garrotec.podcaster.view.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.view.episodes.NotificationSettingsFragment;
import com.garrotec.podcaster.view.episodes.SettingsAppFragment;
import com.garrotec.podcaster.view.episodes.ShowListSettingsFragment;
import com.garrotec.podcaster.view.episodes.ShowSettingsFragment;
import com.garrotec.tomleykis.R;

public class SettingsActivity extends BaseActivity {
    /**
     * The cached fragments are reused on every tab switch, so each tab keeps the same instance for
     * the life of the activity.
     */
    private SettingsAppFragment appFragment;
    private ShowSettingsFragment showSettingsFragment;
    private ShowListSettingsFragment showListFragment;
    private NotificationSettingsFragment notificationsFragment;
    private void showAppSettings() {
        if (appFragment == null) {
            appFragment = new SettingsAppFragment();
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int container = R.id.fragmentContainer;
        Fragment fragment = appFragment;
        String name = "SettingsAppFragment";
        // replace removes whatever fragment sits in the container. commitAllowingStateLoss does
        // not throw after state has been saved, but the change may be lost if the activity is
        // restored.
        transaction.replace(container, fragment, name);
        transaction.commitAllowingStateLoss();
    }
    private void showShowList() {
        if (showListFragment == null) {
            showListFragment = new ShowListSettingsFragment();
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int container = R.id.fragmentContainer;
        Fragment fragment = showListFragment;
        String name = "SettingsShowListFragment";
        transaction.replace(container, fragment, name);
        transaction.commitAllowingStateLoss();
    }
    private void showNotificationSettings() {
        if (notificationsFragment == null) {
            notificationsFragment = new NotificationSettingsFragment();
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int container = R.id.fragmentContainer;
        Fragment fragment = notificationsFragment;
        String name = "SettingsNotificationsFragment";
        transaction.replace(container, fragment, name);
        transaction.commitAllowingStateLoss();
    }
    /**
     * The show URL reaches the fragment as its "show" argument, set on each call before the
     * replace.
     */
    private void showShowSettings(String showURL) {
        if (showSettingsFragment == null) {
            showSettingsFragment = new ShowSettingsFragment();
        }
        Bundle extras = new Bundle();
        extras.putString("show", showURL);
        showSettingsFragment.setArguments(extras);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int container = R.id.fragmentContainer;
        Fragment fragment = showSettingsFragment;
        String name = "SettingsShowFragment";
        transaction.replace(container, fragment, name);
        transaction.commitAllowingStateLoss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String type = getIntent().getStringExtra("settings_screen");
        // For example, a missing extra or "" becomes "settings_app", while an unrecognised value
        // matches no branch below, so it shows no fragment, keeps the settings title and hides the
        // bottom menu.
        if ((type == null) || (type.length() == 0)) {
            type = "settings_app";
        }
        // Defaults to the app tab and is used only when the bottom menu is shown.
        int startTab = getIntent().getIntExtra("start_tab", R.id.appItem);
        String title = getString(R.string.settings);
        boolean useBottomMenu = false;
        if (type.equalsIgnoreCase("settings_app")) {
            title = getString(R.string.settings);
            showAppSettings();
            useBottomMenu = true;
        }
        else if (type.equalsIgnoreCase("settings_notifications")) {
            title = getString(R.string.notification_settings);
            showNotificationSettings();
        }
        else if (type.equalsIgnoreCase("settings_show")) {
            title = getString(R.string.show_settings);
            // A missing URL is passed on as "".
            String showURL = getIntent().getStringExtra("show");
            if (showURL == null) {
                showURL = "";
            }
            showShowSettings(showURL);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }
        BottomNavigationView bottomNavView = findViewById(R.id.bottomNavView);
        int showTabs = useBottomMenu ? View.VISIBLE : View.GONE;
        bottomNavView.setVisibility(showTabs);
        if (useBottomMenu) {
            // Only the app and show list items are handled; any other item returns false and is
            // not selected.
            bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    boolean handled = false;
                    if (item.getItemId() == R.id.appItem) {
                        showAppSettings();
                        handled = true;
                    }
                    else if (item.getItemId() == R.id.showItem) {
                        showShowList();
                        handled = true;
                    }
                    return handled;
                }
            });
            // Choosing the show list tab here goes through the listener above, so the show list
            // replaces the app settings fragment added earlier in onCreate.
            bottomNavView.setSelectedItemId(startTab);
            boolean nightMode = ThemeUtils.isNightMode(this);
            // Icon tint follows the night-mode setting read once at creation.
            int colorId = nightMode ? R.color.navigation_item_background_night : R.color.navigation_item_background_light;
            bottomNavView.setItemIconTintList( ThemeUtils.getColorStateList(this, colorId));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * Starts two activities in order: app settings opened on the show list tab, then the settings
     * for showURL on top. Leaving the show settings returns to that show list.
     */
    public static void launchSettings(Context context, String showURL) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_app");
        intent.putExtra("start_tab", R.id.showItem);
        context.startActivity(intent);
        intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("settings_screen", "settings_show");
        intent.putExtra("show", showURL);
        context.startActivity(intent);
    }
}
