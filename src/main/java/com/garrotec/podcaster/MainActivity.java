/*
 * Sets up the home screen and routes every way into the app. onCreate wires the toolbar to the
 * drawer, fills the NavigationAdapter with groups keyed by the NAV_ ids plus one child per config
 * menu entry, and loads the ad banner. A drawer tap passes the entry's id to showScreen. Some ids
 * swap a fragment into fragmentContainer and make that entry active and the title. The others
 * start an activity or an action and leave the current screen as it is. Intents are handled on
 * first creation and again in onNewIntent, and the kill switch is checked on every resume.
 */
package com.garrotec.podcaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garrotec.podcaster.lib.AppRater;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.LoginManager;
import com.garrotec.podcaster.view.AdBannerView;
import com.garrotec.podcaster.view.activity.BaseActivity;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.episodes.GridNodeFragment;
import com.garrotec.podcaster.view.episodes.ListNodeFragment;
import com.garrotec.podcaster.view.episodes.MyPodcastsFragment;
import com.garrotec.podcaster.view.navigation.NavigationAdapter;
import com.garrotec.podcaster.view.navigation.NavigationItem;
import com.garrotec.tomleykis.R;
import com.google.gson.JsonObject;

/**
 * The launcher: the home screen (my podcasts) under a toolbar, the navigation drawer with the app's
 * screens and the config's links, the ad banner, and the intents the app is opened with
 * (notification taps, deep links, feed-list imports).
 */
public class MainActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    /**
     * Each id is both the group's key in NavigationAdapter and a case in showScreen, so the values
     * must stay distinct; onGroupClick hands item.id straight back to showScreen.
     */
    private static final int NAV_HOME = 1;
    private static final int NAV_FEATURED = 2;
    private static final int NAV_SHOWS = 3;
    private static final int NAV_INCOMING = 4;
    private static final int NAV_PLAYLIST = 5;
    private static final int NAV_SETTINGS = 6;
    private static final int NAV_SHARE = 7;
    private static final int NAV_RATE = 8;
    /**
     * NAV_LINKS is a header group: onGroupClick ignores it and only its children, the config
     * links, react to taps.
     */
    private static final int NAV_LINKS = 9;

    private DrawerLayout drawerLayout;
    private NavigationAdapter navigationAdapter;
    /**
     * Created in onCreate and destroyed in onDestroy, so it is never null by the time onDestroy
     * runs.
     */
    private AdBannerView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        // Passing the toolbar makes the toggle draw the drawer icon on it; syncState after adding
        // the listener sets the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        Podcaster podcaster = Podcaster.getInstance(this);
        navigationAdapter = new NavigationAdapter(this);
        navigationAdapter.addGroup(NAV_HOME, R.drawable.ic_all_shows, podcaster.getHomeTitle());
        navigationAdapter.addGroup(NAV_FEATURED, R.drawable.ic_fav_shows, getString(R.string.featured));
        navigationAdapter.addGroup(NAV_SHOWS, R.drawable.ic_all_shows, getString(R.string.shows));
        navigationAdapter.addGroup(NAV_INCOMING, R.drawable.ic_all_shows, getString(R.string.incoming));
        // The entry is added for everyone and only hidden for non-admins; the check runs once in
        // onCreate, so a change of admin status shows only when the activity is created again.
        navigationAdapter.setItemHidden(NAV_INCOMING, !LoginManager.sharedInstance(this).isUserAdmin());
        navigationAdapter.addGroup(NAV_PLAYLIST, R.drawable.ic_tab_reel, getString(R.string.playlist));
        navigationAdapter.addGroup(NAV_SETTINGS, R.drawable.ic_sdcard_32, getString(R.string.settings));
        navigationAdapter.addGroup(NAV_SHARE, R.drawable.ic_heart, getString(R.string.share_app));
        navigationAdapter.addGroup(NAV_RATE, R.drawable.ic_heart_filled, getString(R.string.rate_app));
        navigationAdapter.addGroupWithType(NAV_LINKS, 0, podcaster.getAppName(), NavigationItem.TYPE_HEADER);
        NavigationItem links = navigationAdapter.findById(NAV_LINKS);
        // One child per menu entry; an empty menu leaves the header with no children.
        for (JsonObject entry : podcaster.getMenu()) {
            links.addChild(new NavigationItem(this, entry));
        }
        ExpandableListView navigationList = findViewById(R.id.navigationList);
        navigationList.setAdapter(navigationAdapter);
        // Expanded up front: onGroupClick returns true for every group, which consumes the tap, so
        // the header can never be expanded or collapsed by the user.
        navigationList.expandGroup(navigationAdapter.indexOfGroupId(NAV_LINKS));
        navigationList.setOnGroupClickListener(this);
        navigationList.setOnChildClickListener(this);

        adView = new AdBannerView(this);
        // A screen at least 728 wide, as Utils.isScreenWidthAtLeast measures it, gets the
        // leaderboard unit; any other width gets the banner unit.
        adView.setAdUnitId(Utils.isScreenWidthAtLeast(this, 728) ? podcaster.getLeaderboardId() : podcaster.getBannerId());
        final String appUrl = podcaster.getAppUrl();
        // appUrl is read once here; the default click listener opens that value even if the config
        // changes later.
        adView.setOnDefaultAdClickListener(new AdBannerView.OnAdClickListener() {
            @Override
            public void onAdClick(View sender) {
                Utils.openURL(MainActivity.this, appUrl, true);
            }
        });
        ((ViewGroup) findViewById(R.id.adContainer)).addView(adView);
        adView.loadAd();

        // Only on first creation: on recreation the fragment manager restores the shown fragment
        // and the launching intent was already handled, so repeating either would replace the
        // fragment again or reopen the deep link.
        if (savedInstanceState == null) {
            showScreen(NAV_HOME);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the one that
        // first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so each return to the app while the switch is on shows a new
        // dialog; it can't be cancelled and its only button finishes the activity.
        if (PodcastManager.getInstance(this).isKillSwitchOn()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy tears down the activity.
        adView.destroy();
        super.onDestroy();
    }

    /** A notification tap, a deep link, or a list of feeds to import. */
    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // A notification intent wins: when Utils handles it, the data URI is ignored. Otherwise
        // content and file URIs are feed lists to import, and any other scheme, such as podcaster
        // or https, is a deep link; a null URI does nothing.
        if (!Utils.handleNotificationIntent(this, intent) && uri != null) {
            if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
                Utils.handleImportUri(this, uri);
            } else {
                Utils.handlePlayapodUri(this, uri);
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        NavigationItem item = navigationAdapter.getGroupItem(groupPosition);
        // Header groups do nothing. Every tap returns true, so no group expands or collapses on
        // click.
        if (item.type != NavigationItem.TYPE_HEADER) {
            showScreen(item.id);
            drawerLayout.closeDrawers();
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        NavigationItem item = navigationAdapter.getChildNode(groupPosition, childPosition);
        // A child with no URL still closes the drawer.
        if (item.hasUrl()) {
            Utils.openURL(this, item.getUrl(), item.isExternal());
        }
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * Example: NAV_SHOWS makes GridNodeFragment("shows"), replaces the container, marks group 3
     * active and titles the screen with its label. Playlist, settings, share and rate start
     * something without touching the fragment, the active mark or the title. An unknown id does
     * nothing.
     */
    private void showScreen(int id) {
        Fragment fragment = null;
        switch (id) {
            case NAV_HOME:
                fragment = new MyPodcastsFragment();
                break;
            case NAV_FEATURED:
                fragment = ListNodeFragment.newInstance("featured");
                break;
            case NAV_SHOWS:
                fragment = GridNodeFragment.newInstance("shows");
                break;
            case NAV_INCOMING:
                fragment = ListNodeFragment.newInstance("incoming");
                break;
            case NAV_PLAYLIST:
                startActivity(Utils.buildPlaylistIntent(this));
                break;
            case NAV_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case NAV_SHARE:
                PodcastManager.getInstance(this).shareApp(this);
                break;
            case NAV_RATE:
                AppRater.sharedInstance(this).rateApp(this);
                break;
        }
        if (fragment != null) {
            // No addToBackStack, so back leaves the activity instead of returning to the previous
            // drawer screen.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
            // Clearing first keeps a single active entry.
            navigationAdapter.clearActive();
            navigationAdapter.setGroupActive(id, true);
            // findById can't return null here, because every id that builds a fragment was added
            // as a group in onCreate.
            setTitle(navigationAdapter.findById(id).getLabel());
        }
    }
}
