/*
 * Lists shows read once from a Firebase Realtime Database node ("featured" unless the "node"
 * argument names another) and lets admins move shows between the "incoming", "shows" and
 * "featured" nodes or reorder them. onViewCreated, swipe-to-refresh, menu toggles and successful
 * admin writes all call reloadShows, whose single-value query fills the shared entries list. The
 * search query then filters that list before it goes to the adapter. The loading, query,
 * showFiltered and limitQuery flags shape each fetch, and refreshState chooses between the loading
 * view and the list. Subclasses supply the layout manager and adapter through applyLayoutManager
 * and applyAdapter.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.FirebaseHelper;
import com.garrotec.podcaster.lib.firebase.FirebaseManager;
import com.garrotec.podcaster.lib.firebase.LoginManager;
import com.garrotec.podcaster.lib.view.BaseRecyclerView;
import com.garrotec.podcaster.lib.view.LoadingView;
import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.podcaster.view.adapters.ItemListAdapter;
import com.garrotec.tomleykis.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ShowListFragment extends SyncListenerFragment implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnItemLongClickListener {
    /**
     * Assigned in onCreateView, so it stays null until the view exists; applyLayoutManager and
     * applyAdapter check for that.
     */
    private RecyclerView recyclerView;
    /**
     * Stored even before the view exists so that onViewCreated can attach it to the RecyclerView.
     */
    private RecyclerView.LayoutManager layoutManager;
    private ItemListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView;
    /**
     * Tracks whether the search field has focus; set by the focus listener attached in
     * onCreateView.
     */
    private boolean searchFocused;
    /**
     * Database node this fragment reads and edits; onCreate and loadShows both replace a null or
     * empty name with "featured".
     */
    private String nodeName = "featured";
    /**
     * True from the start of a fetch until its listener reports data or cancellation; refreshState
     * shows the spinner only while this is set and the adapter is empty.
     */
    private boolean loading = false;

    /**
     * Master, unfiltered list of loaded entries; the adapter receives filtered copies made by
     * filterEntries.
     */
    private ArrayList<ShowEntry> entries = new ArrayList<>();
    /**
     * Largest "listened" value seen so far; it is never reset, so it can grow across reloads and
     * nodes.
     */
    private long maxListened = 0;

    /**
     * When set, entries flagged filtered (filtered == 1) are also loaded; toggled from the
     * incoming options menu.
     */
    private boolean showFiltered = false;
    /**
     * When set, each query keeps only the last 1000 children in sort order.
     */
    private boolean limitQuery = true;

    /**
     * Current search text, reapplied to every completed fetch and compared case-insensitively in
     * updateQuery.
     */
    private String query = "";

    /**
     * Writes a new "listened" value for the show under the given node. A success shows a toast and
     * reloads the list, and a failure shows an error toast. The value decides the toast:
     * send-to-top passes maxListened + 1 (for example 250 + 1 = 251) and gets the top message,
     * while send-to-bottom passes 0 and gets the bottom message.
     */
    private void updateListened(Show show, final long listened, String nodeName) {
        Log.d("FirebaseSharedFragment", "Updating listened value for show: " + show.title + " (" + show.guid +
                ")node: " + nodeName + " listened: " + listened);

        Map<String, Object> data = new HashMap<>();
        data.put("listened", listened);

        PodcastManager.getInstance(getActivity()).getFirebase().addShowToNode(show, nodeName, data,
                new FirebaseManager.FirebaseNodeListener() {
            // Removals are not expected from a plain field update, so nothing is done here.
            @Override
            public void onShowRemoved(Show show, String nodeName) {

            }

            @Override
            public void onShowUpdateFailed(Show show, String nodeName) {
                Log.d("FirebaseSharedFragment", "Failed to update listened for " + show.title + " (" + show.guid + "): "
                        + nodeName);
                showUpdateError(show, nodeName);
            }

            @Override
            public void onShowUpdated(Show show, String toNodeName) {
                Log.d("FirebaseSharedFragment", "Updated listened successfully for " + show.title + " ("
                        + show.guid + ") in " + toNodeName);
                // The update may finish after the user has left this screen.
                if (!isAdded()) return;

                // Any positive value counts as a move to the top; only 0 gives the bottom message.
                int messageResId = listened > 0 ? R.string.sent_to_top_format : R.string.sent_to_bottom_format;
                String messageString = String.format(getString(messageResId), show.title);

                Utils.showShortToast(getContext(), messageString);
                // Refetching re-sorts the list, since loadShows orders the node by "listened".
                reloadShows();
            }
        });
    }

    /**
     * Upserts the show under "incoming" with its filtered flag written as 1 or 0. loadShows hides
     * only entries whose flag is exactly 1, so 0 makes the show visible there again. A null
     * listener means the caller ignores the outcome.
     */
    private void addToIncoming(Show show, boolean filtered, FirebaseManager.FirebaseNodeListener listener) {
        Log.d("FirebaseSharedFragment", "Add or update show " + show.title + " on incoming node to filtered: " + filtered);

        Map<String, Object> data = new HashMap<>();
        data.put("filtered", filtered ? 1 : 0);

        PodcastManager.getInstance(getContext()).getFirebase().addShowToNode(show, "incoming", data, listener);
    }

    /**
     * Finds the app's own Show for an entry, trying a subscribed show by guid first and then a
     * known show by feed URL. It returns null for a null entry or when neither matches, and
     * onItemClick then opens the web view.
     */
    protected Show resolveShow(ShowEntry entry) {
        Show result = null;

        if (entry != null) {
            PodcastManager podcastManager = PodcastManager.getInstance(getContext());

            if (podcastManager.isSubscribed(entry.show.guid)) {
                result = podcastManager.findShow(entry.show.guid);
            } else if (podcastManager.hasShow(entry.show.url)) {
                result = podcastManager.getShow(entry.show.url);
            }
        }

        return result;
    }

    /**
     * Returns a new list and never the input itself. Null or empty input gives an empty list, and
     * a null or empty query copies every entry. Otherwise it keeps entries whose show matches the
     * query and preserves their order.
     */
    public List<ShowEntry> filterEntries(List<ShowEntry> inputEntries, String query) {
        ArrayList<ShowEntry> outputEntries = new ArrayList<>();

        if (inputEntries != null && inputEntries.size() != 0) {
            if (query != null && query.length() != 0) {
                for (int idx = 0; idx < inputEntries.size(); idx++) {
                    ShowEntry entry = inputEntries.get(idx);

                    if (entry.show.matchesQuery(query)) {
                        outputEntries.add(entry);
                    }
                }
            } else {
                // Copy all items over if there's no query applied.
                outputEntries.addAll(inputEntries);
            }
        }

        return outputEntries;
    }

    /**
     * Subclasses may call this before or after the view exists. Before, the manager is only stored
     * and onViewCreated attaches it later.
     */
    protected void applyLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;

        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(this.layoutManager);
        }
    }

    /**
     * The isAdded check is needed because Firebase callbacks can arrive after the fragment is
     * detached, and getString would then fail.
     */
    protected void showUpdateError(Show show, String nodeName) {
        if (!isAdded()) return;
        String messageString = String.format(getString(R.string.show_update_error_format), show.title, nodeName);
        Utils.showShortToast(getContext(), messageString);
    }

    /**
     * Gives the adapter the full unfiltered entries list and attaches it to the RecyclerView if
     * one exists. A later fetch or query change replaces the items with a filtered copy.
     */
    protected void applyAdapter(ItemListAdapter adapter) {
        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.setItems(this.entries);
        }

        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Starts one asynchronous fetch of the node, which does not stay subscribed. With retained
     * false the current entries are dropped first. With retained true, new entries are merged and
     * ones equal to existing entries are skipped. The loading flag stays set until the listener
     * runs either callback.
     */
    protected void loadShows(final String query, String nodeName, final boolean retained) {
        if (nodeName.length() == 0) {
            nodeName = "featured";
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();

        DatabaseReference nodeRef = ref.child(nodeName);

        loading = true;
        // Called before the query so that an empty list shows the loading animation at once.
        refreshState();

        if (!retained) {
            entries.clear();
        }

        ValueEventListener showListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Reserves room for every child, although filtered or invalid children may be
                // skipped.
                entries.ensureCapacity((int) dataSnapshot.getChildrenCount());

                // Firebase returns children in ascending order of the sort key, and each kept
                // entry is inserted at index 0, so the final list runs from highest to lowest
                // "listened" or from newest to oldest "created".
                for(DataSnapshot child : dataSnapshot.getChildren()) {
                    // Get filtered status first since we may not add the entry based on that.
                    long isFiltered = FirebaseHelper.getLongFromSnapshotChild(child, "filtered", 0);

                    // A missing "filtered" child reads as 0, so only an explicit 1 hides a show,
                    // unless showFiltered is on.
                    if (isFiltered != 1 || showFiltered) {
                        Show show = new Show();

                        show.guid = child.getKey();
                        show.title = FirebaseHelper.getStringFromSnapshotChild(child, "name", "");
                        show.summary = FirebaseHelper.getStringFromSnapshotChild(child, "description", "");
                        show.imageUrl = FirebaseHelper.getStringFromSnapshotChild(child, "image", "");
                        // The "rss" value serves as both the show's url and its feed URL;
                        // resolveShow later looks shows up by that url.
                        show.url = show.rssUrl = FirebaseHelper.getStringFromSnapshotChild(child, "rss", "");
                        show.website = FirebaseHelper.getStringFromSnapshotChild(child, "website", "");
                        show.category = FirebaseHelper.getStringFromSnapshotChild(child, "category", "");
                        show.latestEpisodeDate = FirebaseHelper.getStringFromSnapshotChild(child, "recent", "");
                        show.latestEpisodeTitle = FirebaseHelper.getStringFromSnapshotChild(child, "latest", "");
                        show.ownerName = FirebaseHelper.getStringFromSnapshotChild(child, "owner", "");
                        show.ownerEmail = FirebaseHelper.getStringFromSnapshotChild(child, "email", "");
                        show.totalMinutes = FirebaseHelper.getLongFromSnapshotChild(child, "listened", 0);

                        // Raises the running maximum that send-to-top adds 1 to.
                        if (show.totalMinutes > maxListened) {
                            maxListened = show.totalMinutes;
                        }

                        String created = FirebaseHelper.getStringFromSnapshotChild(child, "created", "");

                        String user = FirebaseHelper.getStringFromSnapshotChild(child, "user", "");
                        String link = FirebaseHelper.getStringFromSnapshotChild(child, "link", "");
                        ShowEntry entry = new ShowEntry(show, user, created, link);
                        entry.filtered = isFiltered == 1;

                        // Entries need either a show identity or a non-empty link; the rest are
                        // only logged.
                        if (entry.isValid()) {
                            // contains relies on ShowEntry.equals, which compares show, user and
                            // created, so a child that is already present during a retained load
                            // is not added twice.
                            if (!entries.contains(entry)) {
                                entries.add(0, entry);
                            }
                        } else {
                            Log.w("FirebaseSharedFragment", "Found invalid show or link with uid " + show.guid +
                                    " in node " + dataSnapshot.getKey());
                        }
                    }
                }

                // Hands over the list with the search query applied.
                if (adapter != null) {
                    // The query captured at call time is applied here; typing that happens during
                    // the fetch is handled separately by updateQuery.
                    adapter.setItems(filterEntries(entries, query));
                }

                loading = false;
                refreshState();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("FirebaseSharedFragment", "Fetch failed with error: " + databaseError.getMessage());
                // Clearing the flag lets refreshState stop the spinner and show the empty view
                // instead of loading forever.
                loading = false;
                refreshState();
            }
        };

        // Incoming shows are queried on "created", the others on "listened"; optionally capped at 1000.
        Query queryRef;

        // Because limitToLast keeps the tail of the sort order, the cap keeps the 1000 newest
        // incoming shows or the 1000 most-listened shows on other nodes.
        if (nodeName.equalsIgnoreCase("incoming")) {
            queryRef = nodeRef.orderByChild("created");

            if (limitQuery) {
                queryRef = queryRef.limitToLast(1000);
            }
        } else {
            queryRef = nodeRef.orderByChild("listened");

            if (limitQuery) {
                queryRef = queryRef.limitToLast(1000);
            }
        }

        queryRef.addListenerForSingleValueEvent(showListener);
    }

    @Override
    public void onEvent(Map<String, Object> data) {
        super.onEvent(data);

        if (data.containsKey("error")) {
            String errorMsg = (String)data.get("error");

            Utils.showShortToast(getContext(), errorMsg);
        }

        refreshState();
    }

    /**
     * Does nothing without a view or while detached. It shows the loading view only while a fetch
     * runs and the adapter has no items, which hides the content and empty views. In every other
     * case it ends the swipe refresh, redraws the adapter and restores the content.
     */
    protected void refreshState() {
        View rootView = getView();

        if (rootView == null || !isAdded()) {
            return;
        }

        LoadingView loadingView = rootView.findViewById(R.id.loadingView);
        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.swipeRefreshContainer);
        int count = (this.adapter != null) ? this.adapter.getItemCount() : 0;

        // During a reload of a list that already has items, the old rows stay visible and no
        // spinner appears.
        if (loading && count == 0) {
            hideContent();
            loadingView.setText(getString(R.string.loading_shows));
            loadingView.startAnimating();
            loadingView.show();
        } else {
            loadingView.stopAnimating();
            loadingView.hide();

            refreshLayout.setRefreshing(false);
            if (this.adapter != null) this.adapter.notifyDataSetChanged();

            showContent();
        }
    }

    /**
     * Refilters the entries already loaded without fetching again. Text that differs only in
     * letter case counts as unchanged and is ignored.
     */
    public void updateQuery(String query) {
        if (this.query == null || !this.query.equalsIgnoreCase(query)) {
            this.query = query;

            if (adapter != null) {
                List<ShowEntry> filteredEntries = filterEntries(entries, this.query);

                adapter.setItems(filteredEntries);
            }
        }
    }

    protected RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Always reloads the fragment's own node with the current query and retained false, which
     * clears the entries first.
     */
    protected void reloadShows() {
        loadShows(query, nodeName, false);
    }

    /**
     * Hides the empty view together with the content so that neither shows behind the loading
     * view.
     */
    protected void hideContent() {
        View rootView = getView();

        if (rootView != null) {
            ViewGroup contentView = rootView.findViewById(R.id.content);
            TextView emptyView = rootView.findViewById(android.R.id.empty);

            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The empty message shows only when there is no adapter or the adapter has no items.
     */
    protected void showContent() {
        View view = getView();

        if (view != null) {
            ViewGroup contentView = view.findViewById(R.id.content);
            TextView emptyView = view.findViewById(android.R.id.empty);

            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        if (!LoginManager.sharedInstance(getContext()).isUserAdmin()) {
            result = super.onContextItemSelected(item);
        } else {
            ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

            if (menuInfo == null || !(menuInfo instanceof BaseRecyclerView.RecyclerViewContextMenuInfo)) {
                result = super.onContextItemSelected(item);
            } else {
                BaseRecyclerView.RecyclerViewContextMenuInfo contextMenuInfo = (BaseRecyclerView.RecyclerViewContextMenuInfo) menuInfo;
                ShowEntry contextEntry = adapter != null ? adapter.getItemAt(contextMenuInfo.position) : null;

                if (contextEntry == null) {
                    result = super.onContextItemSelected(item);
                } else {
                    PodcastManager podcastManager = PodcastManager.getInstance(getContext());
                    // Actions run on a Show made from the row's show rather than on the entry's
                    // own object.
                    Show show = new Show(contextEntry.show);

                    if (!show.hasIdentity()) {
                        Log.e("FirebaseSharedFragment", "Ignoring invalid show: " + show.title + " (" + show.guid +")");
                        result = false;
                    } else {
                        // Shared callback for the node moves. It shows a demoted toast after a
                        // removal and a promoted toast after an update, then reloads the list. The
                        // isAdded checks come first because the callback may run after the
                        // fragment leaves the screen.
                        FirebaseManager.FirebaseNodeListener proxyListener = new FirebaseManager.FirebaseNodeListener() {
                            @Override
                            public void onShowRemoved(Show show, String nodeName) {
                                Log.d("FirebaseSharedFragment", "Show " + show.title + " (" + show.guid +
                                            ") removed from " + nodeName);
                                if (!isAdded()) return;

                                String messageString = String.format(getString(R.string.show_demoted_format),
                                        show.title, nodeName);
                                Utils.showShortToast(getContext(), messageString);

                                reloadShows();
                            }

                            @Override
                            public void onShowUpdateFailed(Show show, String nodeName) {
                                Log.d("FirebaseSharedFragment", "Show " + show.title + " (" + show.guid + ") failed to change nodes.");
                                showUpdateError(show, nodeName);
                            }

                            @Override
                            public void onShowUpdated(Show show, String toNodeName) {
                                Log.d("FirebaseSharedFragment", "Show " + show.title + " (" + show.guid +
                                            ") moved to " + toNodeName);
                                if (!isAdded()) return;

                                String messageString = String.format(getString(R.string.show_promoted_format),
                                        show.title, toNodeName);
                                Utils.showShortToast(getContext(), messageString);

                                reloadShows();
                            }
                        };

                        // Fire Firebase updates.
                        int itemID = item.getItemId();

                        // Send-to-top example: if the largest value loaded is 250, the show gets
                        // 251 and is listed first after the reload.
                        if (itemID == R.id.sendTopItem) {
                            if (nodeName.equalsIgnoreCase("featured")) {
                                updateListened(show, maxListened + 1, nodeName);
                            }
                        } else if (itemID == R.id.sendBottomItem) {
                            if (nodeName.equalsIgnoreCase("featured")) {
                                updateListened(show, 0, nodeName);
                            }
                        } else if (itemID == R.id.promoteFullyItem) {
                            if (nodeName.equalsIgnoreCase("incoming")) {
                                Log.d("FirebaseSharedFragment", "Promoting show " + show.title + " (" +
                                        show.guid + ") to shows and featured.");

                                // Only the "featured" write reports back, so the toast and reload
                                // follow that write alone.
                                podcastManager.getFirebase().addShowToNode(show, "shows", null);
                                podcastManager.getFirebase().addShowToNode(show, "featured", proxyListener);

                                return true;
                            }
                        } else if (itemID == R.id.demoteFullyItem) {
                            if (nodeName.equalsIgnoreCase("featured")) {
                                Log.d("FirebaseSharedFragment", "Removing show " + show.title + " (" +
                                        show.guid + ") from shows and featured.");

                                // The show is taken off both public nodes and returned to incoming
                                // unfiltered, and the incoming write drives the toast and reload.
                                podcastManager.getFirebase().removeShowFromNode(show, "featured", null);
                                podcastManager.getFirebase().removeShowFromNode(show, "shows", null);

                                addToIncoming(show, false, proxyListener);
                            }
                        } else if (itemID == R.id.promoteItem) {
                            // From incoming, the show is added to "shows" and flagged filtered in
                            // incoming so that it leaves the default incoming list; from shows, it
                            // is added to featured.
                            if (nodeName.equalsIgnoreCase("incoming")) {
                                podcastManager.getFirebase().addShowToNode(show, "shows", proxyListener);
                                addToIncoming(show, true, null);
                            } else if (nodeName.equalsIgnoreCase("shows")) {
                                podcastManager.getFirebase().addShowToNode(show, "featured", proxyListener);
                            }

                            return true;
                        } else if (itemID == R.id.demoteItem) {
                            // Demotion moves a show one step down: featured goes to shows, and
                            // shows goes back to incoming unfiltered. On incoming the show is only
                            // flagged filtered, which hides it there.
                            if (nodeName.equalsIgnoreCase("featured")) {
                                podcastManager.getFirebase().addShowToNode(show, "shows");
                                podcastManager.getFirebase().removeShowFromNode(show, "featured", proxyListener);
                            } else if (nodeName.equalsIgnoreCase("shows")) {
                                addToIncoming(show, false, null);
                                podcastManager.getFirebase().removeShowFromNode(show, "shows", proxyListener);
                            } else if (nodeName.equalsIgnoreCase("incoming")) {
                                addToIncoming(show, true, new FirebaseManager.FirebaseNodeListener() {
                                    // Setting the flag is an update, so a removal callback is not
                                    // expected.
                                    @Override
                                    public void onShowRemoved(Show show, String nodeName) {
                                        // N/A
                                    }

                                    @Override
                                    public void onShowUpdateFailed(Show show, String nodeName) {
                                        Log.e("FirebaseSharedFragment", "Show " + show.title + " (" +
                                                show.guid + ") failed to update filter flag.");
                                        showUpdateError(show, nodeName);
                                    }

                                    @Override
                                    public void onShowUpdated(Show show, String toNodeName) {
                                        Log.d("FirebaseSharedFragment", "Show " + show.title + " (" + show.guid + ") " +
                                                "is now filtered from incoming.");
                                        if (!isAdded()) return;

                                        String messageString = String.format(getString(R.string.show_filtered_format),
                                                show.title);
                                        Utils.showShortToast(getContext(), messageString);

                                        reloadShows();
                                    }
                                });
                            }

                            return true;
                        }

                        result = super.onContextItemSelected(item);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey("node")) {
            nodeName = arguments.getString("node");

            if (nodeName == null || nodeName.length() == 0) {
                nodeName = "featured";
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (LoginManager.sharedInstance(getContext()).isUserAdmin()) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_admin, menu);

            if (nodeName.equalsIgnoreCase("featured")) {
                menu.removeItem(R.id.promoteItem);
                menu.removeItem(R.id.promoteFullyItem);
            } else if (nodeName.equalsIgnoreCase("shows")) {
                menu.removeItem(R.id.promoteFullyItem);
                menu.removeItem(R.id.demoteFullyItem);

                menu.removeItem(R.id.sendTopItem);
                menu.removeItem(R.id.sendBottomItem);
            } else if (nodeName.equalsIgnoreCase("incoming")) {
                menu.removeItem(R.id.demoteFullyItem);
                menu.removeItem(R.id.sendTopItem);
                menu.removeItem(R.id.sendBottomItem);

                MenuItem demoteItem = menu.findItem(R.id.demoteItem);
                if (demoteItem != null) {
                    demoteItem.setTitle(R.string.remove_show);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (nodeName.equalsIgnoreCase("incoming")) {
            inflater.inflate(R.menu.menu_incoming, menu);

            MenuItem searchItem = menu.findItem(R.id.searchItem);

            if (searchItem != null) {
                MenuItemCompat.setActionView(searchItem, this.searchView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_template, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        // Fixed size tells the RecyclerView that item changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);

        this.refreshLayout = view.findViewById(R.id.swipeRefreshContainer);
        ThemeUtils.applySwipeTheme(this.refreshLayout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadShows();
            }
        });

        TextView emptyView = view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.empty_shows_message);

        registerForContextMenu(this.recyclerView);
        ThemeUtils.applyLoadingTheme(view.findViewById(R.id.loadingView));

        this.searchView = new SearchView(Utils.getThemedContextFromActivityCompat(getActivity()));
        // Each keystroke refilters the list through updateQuery, so submitting only hides the
        // keyboard.
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                updateQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hide the keyboard
                Context activity = getActivity();

                // Returns early when the fragment has been detached or its view destroyed, since
                // onDestroyView clears searchView.
                if (activity == null || !isAdded() || searchView == null) {
                    return false;
                }

                InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }

                return true;
            }
        });
        // When the field loses focus, the keyboard is hidden and the search view collapses back to
        // its icon.
        this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                searchFocused = hasFocus;

                if (!searchFocused) {
                    Context activity = getActivity();

                    if (activity != null && isAdded() && searchView != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        searchView.setIconified(true);
                    }
                }
            }
        });
        this.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unregisterForContextMenu(this.recyclerView);

        if (this.searchView != null) {
            this.searchView.setOnQueryTextFocusChangeListener(null);
            this.searchView.setOnQueryTextListener(null);

            this.searchView = null;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (this.adapter == null || position < 0 || position >= this.adapter.getItemCount()) {
            return;
        }

        ShowEntry entry = this.adapter.getItemAt(position);

        // A non-empty link takes priority over the show. Otherwise a show the app already knows
        // opens its episode list, and an unknown show opens the web screen with its name, id and
        // feed URL.
        if (entry.hasLink()) {
            Utils.openURL(getActivity(), entry.link);
        } else if (entry.isShowValid()) {
            Show show = this.resolveShow(entry);

            if (show != null) {
                Intent newIntent = new Intent(getActivity(), EpisodeListActivity.class);

                newIntent.putExtra("show", show.guid);
                newIntent.putExtra("title", show.getTitle());

                startActivity(newIntent);
            } else {
                Intent newIntent = new Intent(getActivity(), WebActivity.class);

                newIntent.putExtra("name", entry.show.getTitle());
                newIntent.putExtra("showUid", entry.show.guid);
                newIntent.putExtra("showLink", entry.show.getRssUrl());

                startActivity(newIntent);
            }
        } else {
            Log.d("FirebaseSharedFragment", "Tapped unknown featured show at position: " + position);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        boolean result = LoginManager.sharedInstance(getContext()).isUserAdmin();
        return !result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (nodeName.equalsIgnoreCase("incoming")) {
            if (item.getItemId() == R.id.showFilteredItem) {
                showFiltered = !item.isChecked();
                item.setChecked(showFiltered);

                reloadShows();

                result = true;
            } else if (item.getItemId() == R.id.limitQueryItem) {
                limitQuery = !item.isChecked();
                item.setChecked(limitQuery);

                reloadShows();

                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView.setLayoutManager(this.layoutManager);
        this.applyAdapter(this.adapter);

        this.reloadShows();
    }

    /**
     * One listed item: a show plus who added it, when, and an optional external link. Entries are
     * compared only by show, user and created, and loadShows relies on that to skip duplicates.
     */
    public static class ShowEntry {
        public Show show;
        public String user = "";
        public String created = "";
        public String link = "";
        /**
         * Set by loadShows when the node's "filtered" value is 1.
         */
        public boolean filtered = false;

        /**
         * Null arguments become an empty Show or empty strings, so equals and hashCode never find
         * null fields set by this constructor.
         */
        public ShowEntry(Show show, String user, String createdString, String link) {
            if (show == null) {
                show = new Show();
            }

            if (user == null) {
                user = "";
            }

            if (createdString == null) {
                createdString = "";
            }

            if (link == null) {
                link = "";
            }

            this.show = show;
            this.user = user;
            this.created = createdString;
            this.link = link;
        }

        /**
         * An entry is usable if it names a show or carries a link; onItemClick checks the link
         * first.
         */
        public boolean isValid() {
            return this.isShowValid() || this.hasLink();
        }

        public boolean isShowValid() {
            return this.show != null && this.show.hasIdentity();
        }

        public boolean hasLink() {
            return this.link != null && this.link.length() > 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShowEntry entry = (ShowEntry) o;

            return show.equals(entry.show)
                    && user.equals(entry.user)
                    && created.equals(entry.created);
        }

        @Override
        public int hashCode() {
            int result = show.hashCode();
            result = 31 * result + user.hashCode();
            result = 31 * result + created.hashCode();
            return result;
        }
    }
}
