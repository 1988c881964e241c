/*
 * A RecyclerView whose context menus carry the adapter position and item id of the long-pressed
 * child. showContextMenuForChild stores a RecyclerViewContextMenuInfo, and getContextMenuInfo
 * hands it to the framework while the menu is built, so menu handlers can cast the menu info to
 * that type.
 */
package com.garrotec.podcaster.lib.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class BaseRecyclerView extends RecyclerView {

    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns the info from the last successful showContextMenuForChild, or null before one
        // has succeeded.
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        boolean result = false;
        // A child not bound to an adapter item has position -1 (NO_POSITION); no menu is shown and
        // the previous info is kept.
        if (position >= 0) {
            long id = getAdapter().getItemId(position);
            // Stored before calling super, because building the menu reads it back through
            // getContextMenuInfo.
            mContextMenuInfo = new RecyclerViewContextMenuInfo(position, id);
            result = super.showContextMenuForChild(originalView);
        }
        return result;
    }

    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public RecyclerViewContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        final public int position;

        final public long id;

    }
}
