/*
 * Shows the shows of a named node in a grid, falling back to "featured" when the node is empty.
 * updateGridSpan picks the column count and column width from the display size and the adapter's
 * item count. It runs after every refreshState and on configuration changes, and does nothing
 * until onCreateView has created the adapter and layout manager.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.view.adapters.GridAdapter;
import com.garrotec.tomleykis.R;

public class GridNodeFragment extends ShowListFragment{
    private GridAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    public static ShowListFragment newInstance(String node){
        // An empty node name falls back to "featured" before being stored in the arguments under
        // "node".
        if(node.length() == 0){
            node = "featured";
        }

        ShowListFragment fragment = new GridNodeFragment();
        Bundle args = new Bundle();
        args.putString("node", node);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void refreshState(){
        super.refreshState();
        updateGridSpan();
    }

    protected void updateGridSpan(){
        Activity activity = getActivity();

        // Needs the activity and the objects built in onCreateView; before then the call is a
        // no-op.
        if(activity == null || mAdapter == null || mLayoutManager == null){
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        int spanCount = 1;
        int maxGridItems = 24;
        int colsWidth = 0;
        int itemWidth = 0;
        // The usable area is the screen height less 200 pixels times the width; the product is
        // taken in int before being widened to float.
        int viewWidth = height-200;
        float area = viewWidth*width;

        // Zero or negative areas (height of 200 pixels or less) skip the update and keep the
        // previous span.
        if(area > 100){
            int dataCount = mAdapter.getItemCount();
            // Counts an empty adapter as one item so the division below never divides by zero.
            if(dataCount < 1) dataCount = 1;

            // Splits the area among at most 24 items, so lists longer than that stop shrinking the
            // tiles. Example: 1080x1920 with 10 items gives 1720*1080/10 = 185760, item width 431,
            // span 1080/431 = 2.
            area = area/(float)Math.min(maxGridItems, dataCount);
            itemWidth = (int)Math.sqrt(area);
            spanCount = (int)(width/itemWidth);

            // Spans of 0 to 2 all become 2, and the cap below limits it to 5, so the span stays in
            // 2..5.
            if(spanCount < 3){
                spanCount = 2;
            }

            if(spanCount > 5){
                spanCount = 5;
            }

            colsWidth = width/spanCount;

            // Columns narrower than 0.85 inch (width in pixels over xdpi) lose one column, but
            // never below 2.
            if(colsWidth/metrics.xdpi < 0.85 && spanCount > 2){
                spanCount--;
                colsWidth = width/spanCount;
            }

            int gap = (width-(spanCount*colsWidth))/spanCount;
            int maxColumnWidth = gap/spanCount+colsWidth;

            // Integer division first gives whole rows per screen; times the span and quartered,
            // e.g. 1920/540 = 3 rows, *2 = 6, /4 = 1.
            int itemsPerScreen = height/maxColumnWidth*spanCount;
            itemsPerScreen /= 4;

            // When there are fewer items than that quarter screen, each column is widened to half
            // the screen width.
            if(mAdapter.getItemCount() < itemsPerScreen){
                maxColumnWidth = width/2;
            }

            mLayoutManager.setSpanCount(spanCount);
            mAdapter.setColumnWidth(maxColumnWidth);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        updateGridSpan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null){
            boolean isNightMode = ThemeUtils.isNightMode(getContext());
            int colorId = isNightMode ? R.color.nightBackgroundColor : R.color.lightBackgroundColor;
            view.setBackgroundColor(ThemeUtils.getCompatColor(getContext(), colorId));
        }

        // Starts with 3 columns; updateGridSpan replaces this once it has the display metrics.
        mLayoutManager = new GridLayoutManager(getContext(), 3);
        applyLayoutManager(mLayoutManager);

        mAdapter = new GridAdapter(getContext());
        mAdapter.setHasStableIds(true);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        applyAdapter(mAdapter);

        return view;
    }
}
