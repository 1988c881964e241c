/*
 * Hosts a NowPlayingFragment under a toolbar whose built-in title is hidden. The title is shown
 * instead in a titleLabel TextView through the setTitle override. Up finishes the activity.
 * onStart sends an analytics view for the current episode only while PodcastManager reports that
 * playback is running.
 */
package com.garrotec.podcaster.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.GAHelper;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.view.episodes.NowPlayingFragment;
import com.garrotec.tomleykis.R;

import java.util.Locale;

public class NowPlayingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // Runs after setContentView, so the override below can find titleLabel and show the
        // podcast string there.
        setTitle(getString(R.string.podcast));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);            // show back nav arrow
            ab.setDisplayShowCustomEnabled(false);        // do not show custom view
            ab.setDisplayUseLogoEnabled(false);            // do not show logo
            ab.setDisplayShowTitleEnabled(false);        // do not show title
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // The fixed tag lets the fragment be found again in the support fragment manager.
            NowPlayingFragment fragment = NowPlayingFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragmentContainer, fragment, "NowPlayingFragment");
            ft.commit();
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
    @Override
    public void setTitle(CharSequence title) {
        if (title == null) {
            title = "";
        }
        super.setTitle(title);
        TextView textView = findViewById(R.id.titleLabel);
        if (textView != null) {
            textView.setText(title);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        PodcastManager manager = PodcastManager.getInstance((Context) this);
        // The player state and its current episode are read only while playing, so nothing is sent
        // when playback is idle.
        if (manager.isPlaying()) {
            PodcastState podcastState = manager.getPlayerState();
            // The episode's spanned title fills %s, which uses its toString text; the "ListScene"
            // prefix is the same one EpisodeListActivity uses.
            String sceneLabel = String.format(Locale.US, "ListScene: %s", podcastState.currentEpisode.getTitleSpanned());
            GAHelper.sendView(sceneLabel);
        }
    }
}
