/*
 * Lists episodes for the show argument. onCreateView reads the arguments, wires the adapter's tap,
 * long-tap and edit callbacks, and calls loadEpisodes. loadEpisodes either takes the player's
 * playlist list itself or queries the manager with a mask, a limit and the user's ordering. Sync
 * events and finished or failed transfers rebuild the list. Media events and transfer progress
 * only refresh rows already shown. Drag and swipe go straight to PodcastManager.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.view.adapters.EpisodeListAdapter;
import com.garrotec.tomleykis.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The episodes of one show, of a comma-joined list of shows, or of the playlist ("playlist"), newest
 * first unless "episode_order" says otherwise, only new ones when "filter_listened" is on. A tap
 * plays, a long tap opens the episode options; the playlist is edited in place (drag to reorder).
 */
public class EpisodeListFragment extends SyncListenerFragment implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnItemLongClickListener, BaseRecyclerAdapter.OnItemEditListener {

    /**
     * A show uid, several uids joined by commas, or "playlist".
     */
    private String show;
    /**
     * Mask for getEpisodes; the filter_listened setting replaces it with 4.
     */
    private int filter;
    private int limit;
    private EpisodeListAdapter adapter;
    /**
     * The list last handed to the adapter; a long tap passes it, with the position, to the options
     * dialog.
     */
    private List<PodcastEpisode> episodes;
    private View emptyView;

    public static EpisodeListFragment newInstance(String show, int filter, int limit) {
        EpisodeListFragment fragment = new EpisodeListFragment();
        Bundle args = new Bundle();
        args.putString("show", show);
        args.putInt("filter", filter);
        args.putInt("limit", limit);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isPlaylist() {
        return "playlist".equals(show);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty default covers a missing or null argument, so isPlaylist and show.contains
        // never see null.
        show = getArguments().getString("show", "");
        filter = getArguments().getInt("filter");
        limit = getArguments().getInt("limit");

        // The title comes from the host activity's intent, not from the fragment's arguments.
        CharSequence title = getActivity().getIntent().getCharSequenceExtra("title");
        if (title != null) {
            getActivity().setTitle(title);
        }

        View view = inflater.inflate(R.layout.fragment_recycler_template, container, false);
        // Pull-to-refresh is turned off.
        view.findViewById(R.id.swipeRefreshContainer).setEnabled(false);
        emptyView = view.findViewById(android.R.id.empty);

        adapter = new EpisodeListAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnItemEditListener(this);
        // Only the playlist can be reordered or swiped.
        adapter.setEditing(isPlaylist());

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Called last because it needs both adapter and emptyView assigned.
        loadEpisodes();
        return view;
    }

    private void loadEpisodes() {
        PodcastManager manager = PodcastManager.getInstance(getContext());
        // Example: filter 0, limit 20 and filter_listened on give getEpisodes(show, 4, 20); with
        // episode_order 1 that returned list is then reversed in place.
        if (isPlaylist()) {
            // The playlist itself, so a drag moves the same list PodcastManager saves.
            episodes = manager.getPlayerState().episodes;
        } else {
            AppSettings settings = AppSettings.getInstance(getContext());
            int mask = settings.getBool("filter_listened", false) ? 4 : filter;
            episodes = manager.getEpisodes(show, mask, limit);
            if (settings.getInt("episode_order", 0) == 1) {
                Collections.reverse(episodes);
            }
        }
        // The flag is true when rows can come from more than one show, as in the playlist or
        // "a,b".
        adapter.setEpisodes(episodes, isPlaylist() || show.contains(","));
        emptyView.setVisibility(episodes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        PodcastEpisode episode = adapter.getEpisode(position);
        // Playback starts before the now-playing screen opens for the same episode.
        PodcastManager.getInstance(getContext()).playEpisode(episode, true);
        startActivity(Utils.buildNowPlayingIntent(getActivity(), episode.podcastUid, episode.uid));
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        EpisodeOptionsDialogFragment dialog = new EpisodeOptionsDialogFragment();
        dialog.setEpisodes(position, episodes);
        dialog.show(getFragmentManager(), "EpisodeOptionsDialogFragment");
        return true;
    }

    @Override
    public boolean onItemMoved(int position, int newPosition) {
        // The manager's result tells the adapter whether the move took effect.
        return PodcastManager.getInstance(getContext()).movePlaylistItem(position, newPosition);
    }

    @Override
    public void onItemSwiped(int position, int direction) {
        // The swipe direction is ignored; the episode at that position is passed to
        // updatePlaylistEntry.
        PodcastManager.getInstance(getContext()).updatePlaylistEntry(adapter.getEpisode(position));
    }

    @Override
    public void onEvent(Map<String, Object> data) {
        // Events that arrive before the view exists are ignored.
        if (adapter != null) {
            loadEpisodes();
        }
    }

    @Override
    public void onMediaEvent(Context context, Intent intent) {
        if (adapter != null) {
            // Media events only refresh visible progress; the list is not reloaded.
            adapter.refreshVisibleProgress();
        }
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress) {
        // Only tasks tagged with an episode count. Progress 0 to 1 becomes a percentage truncated
        // by the int cast, e.g. 0.427 gives 42.
        if (adapter != null && task.getTag() instanceof PodcastEpisode) {
            adapter.setProgress((PodcastEpisode) task.getTag(), (int) (progress * 100));
        }
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        // Finished and failed transfers both rebuild the whole list; the null data is never read.
        onEvent(null);
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {
        onEvent(null);
    }
}
