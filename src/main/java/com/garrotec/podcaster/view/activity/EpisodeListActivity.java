/*
 * Hosts an EpisodeListFragment built from the intent's "show" string and its "filter" and "limit"
 * ints, which default to 0 when absent. The fragment is added only on first creation. onStart
 * sends a "ListScene: <title>" screen view through GAHelper each time the activity becomes
 * visible.
 */
package com.garrotec.podcaster.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.garrotec.podcaster.lib.GAHelper;
import com.garrotec.podcaster.view.episodes.EpisodeListFragment;
import com.garrotec.tomleykis.R;

import java.util.Locale;

public class EpisodeListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        // Null when no "show" extra was sent; it is passed to newInstance unchanged.
        String rssUrl = intent.getStringExtra("show");
        int index = intent.getIntExtra("filter", 0);
        int indexLimit = intent.getIntExtra("limit", 0);
        // Adds the fragment under a fixed tag and commits the transaction; a recreated activity
        // gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            EpisodeListFragment fragment = EpisodeListFragment.newInstance(rssUrl, index, indexLimit);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragmentContainer, fragment, "EpisodeListFragment");
            ft.commit();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        CharSequence title = getTitle();
        // Locale.US keeps the label independent of the device locale; a title of "Episodes" gives
        // "ListScene: Episodes".
        String sceneLabel = String.format(Locale.US, "ListScene: %s", title);
        GAHelper.sendView(sceneLabel);
    }
}
