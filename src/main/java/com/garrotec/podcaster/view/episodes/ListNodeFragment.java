/*
 * Shows the shows of a named node as a vertical list with dividers, using "featured" when the node
 * name is empty. The adapter reports item clicks, long clicks and subscribe taps back to this
 * fragment. A subscribe tap toggles the subscription: a show that resolves to an existing one is
 * deleted, otherwise it is added from its feed URL, and the list state is refreshed at once.
 */
package com.garrotec.podcaster.view.episodes;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.adapters.FeaturedAdapter;
import com.garrotec.podcaster.view.adapters.ItemListAdapter;

public class ListNodeFragment extends ShowListFragment implements ItemListAdapter.OnItemClickListener{
    private FeaturedAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    public static ShowListFragment newInstance(String node){
        if(node.length() == 0){
            node = "featured";
        }

        ShowListFragment fragment = new ListNodeFragment();
        Bundle args = new Bundle();
        args.putString("node", node);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Vertical, not reversed: items run top to bottom in adapter order.
        mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        applyLayoutManager(mLayoutManager);

        mAdapter = new FeaturedAdapter(getContext());
        mAdapter.setHasStableIds(true);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        // Besides item clicks, the adapter also gets this fragment as its general listener.
        mAdapter.setListener(this);
        applyAdapter(mAdapter);

        // Draws a divider between rows in the same vertical orientation as the layout manager.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        RecyclerView list = getRecyclerView();
        list.addItemDecoration(itemDecoration);

        return view;
    }

    @Override
    public void onSubscribeClick(int index){
        // Ignores taps before onCreateView has set up the adapter, or for an index the adapter
        // returns no item for.
        if(mAdapter != null){
            ShowEntry item = mAdapter.getItemAt(index);
            if(item != null){
                PodcastManager pm = PodcastManager.getInstance(getContext());
                Show show = resolveShow(item);

                // A resolved show means it is already present, so the tap removes it;
                // deleteShowAsync does that asynchronously.
                if(show != null){
                    pm.deleteShowAsync(show);
                    refreshState();
                }
                else{
                    // Without an existing show, the entry's feed URL is used to add it.
                    pm.addShowByUrl(item.show.url, true);
                    refreshState();
                }
            }
        }
    }

}
