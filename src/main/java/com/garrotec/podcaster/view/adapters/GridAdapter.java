/*
 * Shows featured show entries as grid cells, each with a label and an image, using the list and
 * listener kept by ItemListAdapter. A width set through setColumnWidth is turned into layout
 * params that every cell copies when it is bound; until then, cells keep the params from their
 * inflated layout.
 */
package com.garrotec.podcaster.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.view.episodes.ShowListFragment;
import com.garrotec.tomleykis.R;

public class GridAdapter extends ItemListAdapter {
    private RecyclerView.LayoutParams itemLayoutParams;
    private int columnWidth = 0;

    private class GridViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        ViewGroup detailsGroup = mRootView.findViewById(R.id.detailsGroup);
        TextView labelView = mRootView.findViewById(R.id.label);
        SimpleDraweeView imageView = mRootView.findViewById(R.id.soundImage);

        GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    public GridAdapter(Context context) {
        super(context);
    }

    /**
     * A new width replaces the LayoutParams that each cell copies, and rebinds every cell. Calling again with an
     * unchanged width does nothing.
     */
    public void setColumnWidth(int width) {
        if (width != this.columnWidth) {
            this.columnWidth = width;
            this.itemLayoutParams = new RecyclerView.LayoutParams(this.columnWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
        GridViewHolder cellHolder = (GridViewHolder) holder;
        // Each cell gets its own copy because RecyclerView keeps per-view state in a child's
        // LayoutParams, so one instance cannot be shared between cells.
        if (this.itemLayoutParams != null) {
            cellHolder.mRootView.setLayoutParams(new RecyclerView.LayoutParams(this.itemLayoutParams));
        }
        ShowListFragment.ShowEntry entry = getItemAt(position);
        // The details group is forced visible on every bind, so a recycled cell never keeps it
        // hidden.
        cellHolder.detailsGroup.setVisibility(View.VISIBLE);
        cellHolder.labelView.setText(entry.show.getTitle());
        ImageUtils.loadImage(entry.show.imageUrl, cellHolder.imageView);
    }

    @Override
    public BaseRecyclerAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.fragment_grid_cell, parent, false);
        return new GridViewHolder(v);
    }
}
