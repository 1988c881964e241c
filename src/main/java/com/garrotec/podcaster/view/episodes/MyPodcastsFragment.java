/*
 * Shows the user's subscribed podcasts as a sectioned list, built from the shows PodcastManager
 * returns, and opens episode lists, live streams, a login form or the playapod app when an entry
 * is tapped. loadShows splits the shows into favorite and all lists off the UI thread, then on
 * completion swaps them into the shared sections map, rebuilds the aggregate group entries and
 * refills the adapter. Between onStart and onStop the fragment listens to PodcastManager events,
 * and onEvent reloads the list, throttled while the manager still has pending work. onCreate must
 * run before any load, because every section lookup assumes its three keys exist.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.AppRater;
import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.GAHelper;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.RemoteConfigHelper;
import com.garrotec.podcaster.lib.view.LoadingView;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.EmailLoginActivity;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;
import com.garrotec.tomleykis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPodcastsFragment extends ListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PodcastManager.Listener {

    /**
     * Holds the lists under the keys "groups", "fav" and "all", created in onCreate; loadShows
     * replaces "fav" and "all" with new lists, while buildGroups clears and refills "groups" in
     * place.
     */
    private Map<String, List<Show>> sections;
    private MyPodcastsAdapter adapter = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * True from the start of a background load until its completion callback, so maybeRefreshShows
     * and onStart don't begin a second load.
     */
    private boolean loading = false;
    /**
     * Time in milliseconds of the last throttled reload; zero means no throttled reload is
     * pending, so the next one is allowed at once.
     */
    private long lastLoad = 0;


    /**
     * Does nothing when the view isn't created yet; otherwise toggles the loading animation and
     * hides the content container while loading so only one of them is visible.
     */
    private void setLoading(boolean loading) {
        View v = getView();
        if (v == null) return;

        // Update loading view.
        LoadingView loadingView = v.findViewById(R.id.loadingView);
        if (loadingView != null) {
            if (loading) {
                loadingView.setText(getString(R.string.loading_shows));
                loadingView.show();
                loadingView.startAnimating();
            } else {
                loadingView.hide();
                loadingView.stopAnimating();
            }
        }

        // Update content visibility.
        ViewGroup contentContainer = v.findViewById(R.id.content);
        if (contentContainer != null)
            contentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Called for each non-error manager event. With no pending work it always reloads; during
     * pending work it reloads at most once every three seconds, so a burst of progress events
     * doesn't start a load per event.
     */
    private void maybeRefreshShows() {
        if (!isAdded()) return;

        // Refresh shows if we have no updates pending.
        PodcastManager manager = PodcastManager.getInstance(getContext());
        if (!manager.hasPendingWork()) {
            loadShows();
            // Resetting to zero lets the first event of the next busy period reload at once, since
            // now minus zero is far past three seconds.
            lastLoad = 0;
        } else {
            // Manager has pending work. Check last load time to see if
            // we have waited long enough before refreshing.
            long now = System.currentTimeMillis();
            // Integer division by 1000 rounds down, so with lastLoad at 10,000 ms a call at 12,500
            // gives 2 and is skipped, while one at 13,000 gives 3 and reloads.
            if ((now - lastLoad) / 1000 >= 3) {
                // Refresh show list if we're not loading already.
                if (!loading) {
                    lastLoad = now;
                    loadShows();
                }
            }
        }
    }

    /**
     * Relies on the "all" key created in onCreate; lookup on a missing key would return null here.
     */
    private boolean hasShows() {
        return sections != null && sections.get("all").size() > 0;
    }

    /**
     * Rebuilds the adapter in display order: groups, favorites, all shows, then the playapod
     * entry. The groups section has an empty title, and empty groups or favorites sections are
     * left out entirely.
     */
    private void updateAdapter() {
        if (adapter == null || !isAdded()) return;

        adapter.clear();

        if (sections.get("groups").size() > 0)
            adapter.addSection("", sections.get("groups"));
        if (sections.get("fav").size() > 0)
            adapter.addSection(getString(R.string.favorites), sections.get("fav"));

        // Add podcasts section.
        String title = sections.get("all").size() > 1 ? getString(R.string.shows) : "";

        // The all-shows section gets a title only when there is more than one show; with one show
        // it has none, and with zero shows it is still added, with no entries.
        adapter.addSection(title, sections.get("all"));

        // Add playapod launch item.
        boolean installed = Utils.canOpenUri(getActivity(), "com.tmsoft.playapod://");
        // A placeholder show whose guid "playapod" onItemClick checks to launch or download the
        // app instead of opening episodes; its text depends on whether the app's URI can be
        // opened.
        Show playapod = new Show();
        playapod.guid = "playapod";
        playapod.title = getString(installed ? R.string.open_playapod : R.string.download_playapod);
        playapod.summary = getString(installed ? R.string.open_playapod_summary : R.string.download_playapod_summary);
        playapod.imageUrl = ImageUtils.getResourceUriString(R.drawable.ic_show_default);
        adapter.addPodcast(playapod);
    }

    /**
     * Adds an aggregate "all shows" entry only when there are at least two shows, and a "favorite
     * shows" entry only when there are at least two favorites; each is built by Show.aggregate
     * over that section.
     */
    private void buildGroups() {
        sections.get("groups").clear();
        if (sections.get("all").size() > 1) {
            Show allPodcasts = new Show();
            allPodcasts.imageUrl = ImageUtils.getResourceUriString(R.drawable.ic_all_shows);
            Show.aggregate(allPodcasts, sections.get("all"));
            allPodcasts.title = getString(R.string.all_shows);
            sections.get("groups").add(allPodcasts);
        }
        if (sections.get("fav").size() > 1) {
            Show favPodcasts = new Show();
            favPodcasts.imageUrl = ImageUtils.getResourceUriString(R.drawable.ic_fav_shows);
            Show.aggregate(favPodcasts, sections.get("fav"));
            favPodcasts.title = getString(R.string.favorite_shows);
            sections.get("groups").add(favPodcasts);
        }
    }

    private void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The lists start empty and are filled by the background runnable; if the fragment is detached
     * when it runs, they stay empty and the completion callback installs empty sections.
     */
    private void loadShows() {
        // The shows are sorted into new lists off the UI thread; the lists the adapter and the
        // long click read are replaced on the UI thread once the load completes.
        final List<Show> fav = new ArrayList<>();
        final List<Show> all = new ArrayList<>();
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;

                List<Show> shows = PodcastManager.getInstance(getContext()).getAllShows();

                if (shows.size() > 1) {
                    // We have more than one show. Break out favorites section.
                    for (int i = 0; i < shows.size(); i++) {
                        Show show = shows.get(i);
                        // Flag 16 marks a favorite show.
                        if (show.hasFlag(16L))
                            fav.add(show);
                        all.add(show);
                    }
                } else {
                    // We have only zero or one show. Don't break out favorites.
                    all.addAll(shows);
                }
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
                loading = true;
                // The full-screen loading view appears only on the first load; a reload with shows
                // already listed keeps them visible.
                setLoading(!hasShows());
            }

            @Override
            public void onTaskCompleted() {
                // Favorites are only split out when there are two or more shows, so with one show
                // the "fav" list stays empty and no favorites section appears.
                sections.put("fav", fav);
                sections.put("all", all);
                // The group titles need an attached fragment.
                if (isAdded()) buildGroups();
                updateAdapter();
                setLoading(false);
                // Cleared last, after the adapter and view are updated, so a refresh triggered
                // before this point is still treated as a load in progress.
                loading = false;
            }
        });
    }

    /**
     * Events carrying "error" show its text as a toast and skip the reload; any other event goes
     * through the throttled refresh.
     */
    @Override
    public void onEvent(Map<String, Object> map) {
        if (map.containsKey("error")) {
            String msg = (String)map.get("error");
            Utils.showShortToast(getContext(), msg);
            if (map.containsKey("auth_error")) {
                // An auth error only redraws the existing rows, without reloading the shows.
                notifyAdapterChanged();
            }
        } else {
            maybeRefreshShows();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3000 is the request code used when onItemClick opens the login form; after a successful
        // login the show whose guid the form returns is refreshed.
        if (requestCode == 3000 && resultCode == android.app.Activity.RESULT_OK) {
            String show = data.getStringExtra("show");
            if (show != null)
                PodcastManager.getInstance(getActivity()).refreshShowById(show, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key gets an empty list so the lookups elsewhere never return null before the first
        // load completes.
        sections = new HashMap<>();
        sections.put("groups", new ArrayList<Show>());
        sections.put("fav", new ArrayList<Show>());
        sections.put("all", new ArrayList<Show>());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final MyPodcastsAdapter.ListItem entry = adapter != null ? adapter.getEntry(position) : null;
        // Taps are ignored when there is no adapter, on items of type 0, or on entries with no
        // show.
        if (entry == null || entry.type == 0 || entry.podcast == null) return;

        boolean showError = false;

        Podcaster podcaster = Podcaster.getInstance(getActivity());
        String error = podcaster.getError(entry.podcast.guid);
        if (error.length() > 0) showError = true;

        // Flag 65536 marks a live stream.
        if (entry.podcast.hasFlag(65536L)) {
            // Show is a live stream. Play it immediately.
            PodcastManager.getInstance(getActivity()).addLiveStream(entry.podcast);
            // The checks run in order: a live stream plays even if it also has an error, and the
            // login form takes priority over the playapod and episode-list branches.
            startActivity(Utils.buildNowPlayingIntent(getActivity(), entry.podcast.guid, ""));
        } else if (entry.podcast.needsAttention() && (podcaster.requiresLogin(entry.podcast) || showError)) {
            // Show requires login. Bring up log in form.
            Intent intent = new Intent(getContext(), EmailLoginActivity.class);
            intent.putExtra("show", entry.podcast.guid);
            intent.putExtra("title", entry.podcast.getTitle());

            // The code must match the one onActivityResult checks, or the show won't be refreshed
            // after login.
            startActivityForResult(intent, 3000);
        } else if (entry.podcast.guid.equals("playapod")) {
            // Show is a fake "playapod" show. Launch playapod.
            if (Utils.canOpenUri(getActivity(), "com.tmsoft.playapod://")) {
                Utils.openPlayapod(getActivity());
            } else {
                Utils.openURL(getActivity(), "http://app.example/playapod");
            }
        } else {
            // Show is not a livestream. Launch episode list activity.
            Intent intent = new Intent(getContext(), EpisodeListActivity.class);

            CharSequence title = entry.podcast.getTitle();

            if (AppSettings.getInstance(getActivity()).getBool("filter_listened", false)) {
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                // Title now refers to the builder, so the suffix appended next is part of the
                // title put in the intent.
                title = builder;
                builder.append(" (").append(getString(R.string.nav_new)).append(")");
            }

            intent.putExtra("show", entry.podcast.guid);
            intent.putExtra("title", title);
            intent.putExtra("filter", 0);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Always true, so a long press is reported as consumed.
        boolean handled = true;

        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            final MyPodcastsAdapter.ListItem entry = adapter != null ? adapter.getEntry(position) : null;
            if (entry != null && entry.type != 0) {
                ShowOptionsDialogFragment dialog = new ShowOptionsDialogFragment();

                // The dialog gets the aggregate group entries followed by every show, from the
                // latest completed load.
                ArrayList<Show> opts = new ArrayList<>();
                opts.addAll(sections.get("groups"));
                opts.addAll(sections.get("all"));

                dialog.setShows(entry.podcast, opts);
                dialog.show(getFragmentManager(), "ShowOptionsDialogFragment");
            }
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_template, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips a reload if one started before the fragment was stopped and is still running.
        if (!loading) {
            loadShows();
        }

        // Watch for listener events.
        PodcastManager.getInstance(getContext()).addListener(this);

        // Check for rating dialog.
        boolean configAvailable = RemoteConfigHelper.sharedInstance(getActivity()).isRemoteConfigAvailable();
        AppRater.sharedInstance(getActivity()).recordEvent(getActivity(), configAvailable);

        // Track GA screen.
        final String screenName = "TitleScene";
        GAHelper.sendView(screenName);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the addListener in onStart, so events stop once the fragment is no longer
        // visible.
        PodcastManager.getInstance(getContext()).removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize list controls.
        ListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            // The adapter exists only if the list view was found; without it updateAdapter and
            // notifyAdapterChanged do nothing.
            adapter = new MyPodcastsAdapter(getContext());
            setListAdapter(adapter);
        }

        // Initialize swipe to refresh.
        swipeRefresh = view.findViewById(R.id.swipeRefreshContainer);
        if (swipeRefresh != null) {
            ThemeUtils.applySwipeTheme(swipeRefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is dismissed at once; the list updates later through the
                    // manager's events reaching onEvent.
                    swipeRefresh.setRefreshing(false);
                    PodcastManager manager = PodcastManager.getInstance(getContext());
                    // A swipe while the manager still has pending work does nothing beyond
                    // stopping the spinner.
                    if (!manager.hasPendingWork()) {
                        Log.d("MyPodcastsFragment", "Refreshing all shows from swipe to refresh.");
                        swipeRefresh.setRefreshing(false);
                        manager.refreshAllShows();
                    }
                }
            });
        }

        // Set empty view text
        TextView emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) emptyView.setText(R.string.empty_podcasts_message);

        // Themeize loading view
        LoadingView loadingView = view.findViewById(R.id.loadingView);
        ThemeUtils.applyLoadingTheme(loadingView);
    }
}
