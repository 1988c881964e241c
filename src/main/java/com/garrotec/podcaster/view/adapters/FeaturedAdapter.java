/*
 * Binds featured show entries to rows with a title, artwork and a subtitle built from the entry's
 * created text and a "filtered" label. Each row's subscribe button reads "-" when the manager
 * already has the show and "+" otherwise; while the manager is fetching that show, a progress bar
 * replaces the button. A button click reads the row position stored in the button's tag and passes
 * it to the listener held by ItemListAdapter.
 */
package com.garrotec.podcaster.view.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.view.episodes.ShowListFragment;
import com.garrotec.tomleykis.R;

public class FeaturedAdapter extends ItemListAdapter implements View.OnClickListener {
    /**
     * Resource id of the theme's selectable item background, resolved once and applied to every
     * inflated row.
     */
    private int selectableBackground = 0;

    private class FeaturedViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        /**
         * These initializers run only after super(v) returns, which is what lets them read
         * mRootView.
         */
        SimpleDraweeView iconView = mRootView.findViewById(R.id.icon);
        TextView titleView = mRootView.findViewById(R.id.title);
        TextView subtitleView = mRootView.findViewById(R.id.subtitle);
        Button subscribeButton = mRootView.findViewById(R.id.subButton);
        ProgressBar refreshProgressBar = mRootView.findViewById(R.id.refreshProgress);

        public FeaturedViewHolder(View v) {
            super(v);
        }
    }

    public FeaturedAdapter(Context context) {
        super(context);
        TypedValue typedValue = new TypedValue();
        // The final true resolves references, so typedValue.resourceId holds a drawable id usable
        // by setBackgroundResource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        this.selectableBackground = typedValue.resourceId;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder viewHolder, int position) {
        FeaturedViewHolder holder = (FeaturedViewHolder) viewHolder;
        ShowListFragment.ShowEntry entry = getItemAt(position);
        holder.titleView.setText(entry.show.title);
        String subtitle = "";
        // Example: created "X" with filtered set gives "X", a newline, then the filtered label; an
        // entry with only filtered set shows just the label.
        if (entry.created != null && entry.created.length() > 0) {
            subtitle = subtitle + entry.created;
        }
        if (entry.filtered) {
            if (subtitle.length() > 0) {
                subtitle = subtitle + "\n";
            }
            subtitle = subtitle + getContext().getString(R.string.filtered);
        }
        holder.subtitleView.setText(subtitle);
        ImageUtils.loadImage(entry.show.imageUrl, holder.iconView);
        PodcastManager manager = PodcastManager.getInstance(getContext());
        // Both checks use the show's url.
        boolean selected = manager.hasShow(entry.show.url);
        boolean busy = manager.isFetching(entry.show.url);
        String buttonText = selected ? "-" : "+";
        if (!busy) {
            holder.refreshProgressBar.setVisibility(View.GONE);
            int buttonBgRes = ThemeUtils.getAccentBadgeResId(getContext());
            // Entries that have a link get no subscribe button.
            holder.subscribeButton.setVisibility(entry.hasLink() ? View.GONE : View.VISIBLE);
            holder.subscribeButton.setBackgroundResource(selected ? R.drawable.badge_circle_red : buttonBgRes);
            holder.subscribeButton.setText(buttonText);
            // The tag records this bind's position, which onClick reads back.
            holder.subscribeButton.setTag(Integer.valueOf(position));
            holder.subscribeButton.setOnClickListener(this);
            holder.subscribeButton.setFocusable(false);
            return;
        }
        // While fetching, only the progress bar is shown.
        holder.subscribeButton.setVisibility(View.GONE);
        holder.refreshProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        OnItemClickListener listener = getListener();
        if (listener != null) {
            // The tag is always set as an Integer before the click listener is attached, so this
            // cast matches.
            int position = ((Integer) v.getTag()).intValue();
            listener.onSubscribeClick(position);
        }
    }

    @Override
    public BaseRecyclerAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.featured_list_row, parent, false);
        v.setBackgroundResource(this.selectableBackground);
        FeaturedViewHolder holder = new FeaturedViewHolder(v);
        // The progress bar is themed once per holder, not on every bind.
        ThemeUtils.applyProgressTheme(holder.refreshProgressBar);
        return holder;
    }
}
