/*
 * Holds the show entries and an optional subscribe-click listener that FeaturedAdapter and
 * GridAdapter bind from. setItems copies the given entries into the adapter's own list, and a null
 * list simply empties it; both cases trigger a full refresh.
 */
package com.garrotec.podcaster.view.adapters;

import android.content.Context;

import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.view.episodes.ShowListFragment;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseRecyclerAdapter {
    private ArrayList<ShowListFragment.ShowEntry> items = new ArrayList();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onSubscribeClick(int position);
    }

    protected Context getContext() {
        return this.mContext;
    }

    public ItemListAdapter(Context context) {
        super(context);
    }

    public OnItemClickListener getListener() {
        return this.listener;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<ShowListFragment.ShowEntry> data) {
        // Clearing first means each call replaces the whole list rather than appending to it.
        this.items.clear();
        if (data != null) {
            this.items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public ShowListFragment.ShowEntry getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the show guid's hashCode, so an entry keeps its id when its position
        // changes.
        return this.items.get(position).show.guid.hashCode();
    }
}
