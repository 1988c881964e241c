/*
 * ListView adapter over a flat list of ListItems, each either a section header or a show row.
 * addSection appends an optional header and then one row per show, addPodcast appends a single
 * row, and every change calls notifyDataSetChanged. getView sends each position to a header or row
 * builder by its type. Each builder reuses convertView through a ViewHolder stored in its tag, and
 * getItemViewType together with getViewTypeCount keeps the two layouts from being recycled into
 * each other.
 */
package com.garrotec.podcaster.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.model.Show;
import com.garrotec.tomleykis.R;

import java.util.ArrayList;
import java.util.List;

public class MyPodcastsAdapter extends BaseAdapter {
    /**
     * Only the title is bound on reuse; the night or light background is set once, when the view
     * is inflated.
     */
    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mypodcast_list_header, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title);
            convertView.setTag(holder);
            boolean nightMode = ThemeUtils.isNightMode(context);
            convertView.setBackgroundColor(ThemeUtils.getCompatColor(context, nightMode ? R.color.nightBackgroundColor : R.color.lightBackgroundColor));
        }
        MyPodcastsAdapter.ListItem item = getEntry(position);
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        viewHolder.title.setText(item.header);
        return convertView;
    }
    /**
     * Subtitle priority: the live-stream flag first; then, for a show needing attention, its
     * stored error or else a login prompt or its progress with the username; then the summary for
     * the "playapod" guid; otherwise the progress label. For example, needing attention with no
     * stored error and username "bob" gives "<progress label> ( bob )".
     */
    private View getRowView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.mypodcast_list_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.progress = convertView.findViewById(R.id.refreshProgress);
            holder.badge = convertView.findViewById(R.id.alertBadge);
            holder.title = convertView.findViewById(R.id.title);
            holder.subtitle = convertView.findViewById(R.id.subtitle);
            ThemeUtils.applyTextViewTheme(holder.badge);
            ThemeUtils.applyProgressTheme(holder.progress);
            convertView.setTag(holder);
        }
        MyPodcastsAdapter.ListItem item = getEntry(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(item.podcast.getTitle());
        // flag marking a live stream
        if (item.podcast.hasFlag(65536L)) {
            holder.subtitle.setText(R.string.live_stream);
        }
        else if (item.podcast.needsAttention()) {
            Podcaster podcaster = Podcaster.getInstance(context);
            String error = podcaster.getError(item.podcast.guid);
            if (error.length() > 0) {
                // The stored error is wrapped in the error_format string before it is shown.
                error = String.format(context.getString(R.string.error_format), error);
                holder.subtitle.setText(error);
            }
            else {
                String username = podcaster.getUsername(item.podcast);
                if (username.length() == 0) {
                    holder.subtitle.setText(R.string.login_required);
                } else {
                    username = item.podcast.progressLabel() + " ( " + username + " )";
                    holder.subtitle.setText(username);
                }
            }
        }
        else if (item.podcast.guid.equals("playapod")) {
            holder.subtitle.setText(item.podcast.getSummary());
        }
        else {
            holder.subtitle.setText(item.podcast.progressLabel());
        }
        // The spinner shows while the show is busy, and the badge is hidden then even with new
        // episodes, so the two never appear together; a newCount of 0 also hides the badge.
        boolean isBusy = podcastManager.isShowBusy(item.podcast);
        holder.progress.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
        String numberText = Utils.numberAsStringWithUnitsOfMeasure(item.podcast.newCount);
        holder.badge.setVisibility((item.podcast.newCount > 0) && !isBusy ? View.VISIBLE : View.INVISIBLE);
        holder.badge.setText(numberText);
        ImageUtils.loadImage(item.podcast.imageUrl, holder.icon);
        return convertView;
    }
    private Context context;
    private ArrayList<ListItem> items;
    private PodcastManager podcastManager;
    public MyPodcastsAdapter(Context context) {
        // Rejected at construction because inflation, theming and PodcastManager lookups all need
        // a context.
        if (context == null) {
            throw new IllegalArgumentException("Cannot create adapter with null context.");
        }
        this.context = context;
        items = new ArrayList<ListItem>();
        podcastManager = PodcastManager.getInstance(context);
    }
    public ListItem getEntry(int position) {
        // No bounds check here; an out-of-range position throws from ArrayList.get.
        return (ListItem)items.get(position);
    }
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
    public void addPodcast(Show show) {
        if (show != null) {
            ListItem item = new ListItem(ListItem.TYPE_DETAIL, "", show);
            items.add(item);
            notifyDataSetChanged();
        }
    }
    /**
     * A null or empty tag adds no header, a null list adds no rows, and the list is refreshed in
     * every case.
     */
    public void addSection(String tag, List<Show> data) {
        if ((tag != null) && (tag.length() > 0)) {
            ListItem header = new ListItem(ListItem.TYPE_HEADER, tag, null);
            items.add(header);
        }
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                Show show = data.get(i);
                ListItem item = new ListItem(ListItem.TYPE_DETAIL, "", show);
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids come from ListItem.hashCode, so two rows for the same guid, or two headers with the
        // same text, share an id.
        return ((ListItem) items.get(position)).hashCode();
    }
    @Override
    public int getItemViewType(int position) {
        // The types 0 and 1 lie inside the range 0 to getViewTypeCount() minus 1, which ListView
        // requires for view recycling.
        return ((ListItem) items.get(position)).type;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int itemType = getItemViewType(position);
        if (itemType == ListItem.TYPE_HEADER) {
            view = getHeaderView(position, convertView, parent);
        }
        else if (itemType == ListItem.TYPE_DETAIL) {
            view = getRowView(position, convertView, parent);
        }
        else {
            String msg = "Unknown view type: " + itemType;
            Log.w("MyPodcastsAdapter", msg);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    /**
     * Caches the child views found at inflation; header views fill only title.
     */
    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView badge;
        ProgressBar progress;
        SimpleDraweeView icon;
    }

    /**
     * A header is built with a null show and so keeps the default Show, which means podcast is not
     * null for items built by this adapter.
     */
    public static class ListItem {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_DETAIL = 1;

        public int type = TYPE_DETAIL;
        public String header = "";
        public Show podcast = new Show();
        ListItem(int tag, String head, Show s) {
            type = tag;
            header = head;
            if (s != null) {
                podcast = s;
            }
        }
        @Override
        public int hashCode() {
            int result = 0;
            if ((podcast != null) && (podcast.guid.length()> 0)) {
                result = podcast.guid.hashCode();
            }
            else {
                result = header.hashCode();
            }
            return result;
        }
    }
}
