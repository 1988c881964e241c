/*
 * Binds a list of podcast episodes to rows, each showing a title, a subtitle, artwork, and either
 * a download percent or playback and download status. bindEpisode picks one of two paths:
 * bindProgress, fed by a per-episode percent cache that setProgress fills, or bindDownloadState,
 * which reads file size and play history through the PodcastManager singleton. Holders attached to
 * the window are tracked, so setProgress and refreshVisibleProgress can redraw just those rows
 * without a full data-set notify. One shared rotation animation spins the reel and download icons.
 * Edit mode swaps the accessory views for a group with a drag handle.
 */
package com.garrotec.podcaster.view.adapters;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.view.adapter.BaseRecyclerAdapter;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.ProgressHistory;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.ProgressView;
import com.garrotec.tomleykis.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EpisodeListAdapter extends BaseRecyclerAdapter {
    private Context context;
    private PodcastManager downloadManager;
    private List<PodcastEpisode> episodes;
    /**
     * Holders now on screen, added and removed by the window attach and detach callbacks;
     * setProgress and refreshVisibleProgress walk only this list.
     */
    private ArrayList<BaseRecyclerAdapter.BaseViewHolder> attachedHolders;
    private ColorFilter primaryColorFilter;
    private ColorFilter secondaryColorFilter;
    private ColorFilter whiteColorFilter;
    private ColorFilter favoriteColorFilter;
    // Download progress in percent, keyed by "<podcastUid>.<uid>"
    private Map<String, Integer> progressByKey;
    /**
     * A single Animation object shared by every spinning icon, so all of them follow one timing.
     */
    private Animation rotationAnimation;
    /**
     * Set by setEpisodes; when true, the subtitle falls back to the show title before the publish
     * date.
     */
    private boolean showDescription;
    private SimpleDateFormat dateFormat;

    private class EpisodeViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        /**
         * Episode last bound to this row; setProgress matches rows on its uid and podcastUid.
         */
        PodcastEpisode episode;
        TextView titleView;
        TextView subtitleView;
        ProgressView progressView;
        SimpleDraweeView iconView;
        ImageView playlistReelView;
        ImageView statusIcon;
        ImageView downloadingIcon;
        ViewGroup accessoryGroup;
        TextView durationLabel;
        TextView sizeLabel;
        ViewGroup editGroup;
        ImageView dragHandle;

        EpisodeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
            progressView = view.findViewById(R.id.progressView);
            iconView = view.findViewById(R.id.icon);
            playlistReelView = view.findViewById(R.id.playlistReel);
            accessoryGroup = view.findViewById(R.id.accessoryGroup);
            statusIcon = view.findViewById(R.id.statusIcon);
            downloadingIcon = view.findViewById(R.id.downloadingIcon);
            durationLabel = view.findViewById(R.id.durationLabel);
            sizeLabel = view.findViewById(R.id.sizeLabel);
            editGroup = view.findViewById(R.id.editGroup);
            dragHandle = view.findViewById(R.id.dragHandle);
        }

        @Override
        public void onDragItemSelected() {
            // A row picked up for dragging gets the theme's window background colour, resolved
            // from the context on each call.
            int backgroundColor = ThemeUtils.resolveAttrColor(context, android.R.attr.windowBackground);
            mRootView.setBackgroundColor(backgroundColor);
        }
    }

    public EpisodeListAdapter(Context context) {
        super(context);
        this.context = context;
        this.downloadManager = PodcastManager.getInstance(context);
        this.episodes = new ArrayList();
        this.attachedHolders = new ArrayList();
        this.progressByKey = new HashMap();
        // The accent and favorite filters are built in every theme.
        int primaryColor = ThemeUtils.getAccentColor(context);
        this.primaryColorFilter = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        int favoriteColor = ThemeUtils.getCompatColor(context, R.color.favorite);
        this.favoriteColorFilter = new PorterDuffColorFilter(favoriteColor, PorterDuff.Mode.SRC_ATOP);
        this.rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
        // The secondary and white filters are built only in night mode; in the other theme they
        // stay null, and setColorFilter(null) leaves an icon untinted.
        if (ThemeUtils.isNightMode(context)) {
            int secondaryColor = ContextCompat.getColor(context, R.color.white70);
            this.secondaryColorFilter = new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP);
            // -1 as an ARGB int is opaque white.
            this.whiteColorFilter = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
        }
        // Medium date style in the default locale, pinned to GMT so the shown day does not move
        // with the device's time zone.
        this.dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private void startRotation(View view) {
        // A view that already carries an animation is left alone, so rebinding does not restart
        // its spin; the shared animation is started only if it has not started yet.
        if (view != null && view.getAnimation() == null) {
            view.setAnimation(this.rotationAnimation);
            if (!this.rotationAnimation.hasStarted()) {
                this.rotationAnimation.startNow();
            }
        }
    }

    private void bindEpisode(BaseRecyclerAdapter.BaseViewHolder viewHolder, int position) {
        PodcastEpisode episode = getDisplayEpisode(position);
        Show show = getPodcast(episode);
        EpisodeViewHolder holder = (EpisodeViewHolder) viewHolder;
        holder.episode = episode;
        holder.titleView.setText(episode.getTitleSpanned());
        holder.durationLabel.setText(episode.getDurationString());
        CharSequence subtitle = "";
        int color = ThemeUtils.resolveAttrColor(context, android.R.attr.textColorSecondary);
        // Flag 1536 takes precedence over flag 1: its removal label is shown in the favorite
        // colour.
        if (episode.hasFlag(1536)) {
            subtitle = this.downloadManager.getRemovalLabel(episode);
            color = ThemeUtils.getCompatColor(context, R.color.favorite);
        } else if (episode.hasFlag(1)) {
            boolean waiting = this.downloadManager.isTransferring(holder.episode);
            boolean wifi = Utils.isConnectedToWifi(context);
            boolean downloadOverCellular = AppSettings.getInstance(context).getBool("download_over_cellular", false);
            // The waiting-for-network label appears only with flag 1 set, no transfer running, no
            // Wi-Fi and cellular downloads off; if any one of those three is true, the subtitle
            // stays empty for the fallbacks below.
            if (!(waiting || wifi || downloadOverCellular)) {
                subtitle = context.getString(R.string.waiting_for_network);
                color = ThemeUtils.getCompatColor(context, R.color.favorite);
            }
        }
        // Fallback order is the show title (when showDescription is on and the show is known),
        // then the publish date; an empty removal label also reaches these fallbacks.
        if (subtitle.length() == 0) {
            if (showDescription && show != null) {
                subtitle = show.getTitle();
            }
            if (subtitle.length() == 0) {
                subtitle = dateFormat.format(episode.getPubDateTime());
            }
        }
        holder.subtitleView.setText(subtitle);
        holder.subtitleView.setTextColor(color);
        // With no episode image, the row falls back to the show's image, or to an empty string if
        // the show is unknown.
        String imageUrl = episode.imageUrl;
        if (imageUrl == null || imageUrl.length() == 0) {
            if (show != null) {
                imageUrl = show.imageUrl;
            } else {
                imageUrl = "";
            }
        }
        ImageUtils.loadImage(imageUrl, holder.iconView);
        holder.progressView.setUserInteractionEnabled(false);
        boolean isNew = episode.hasFlag(4);
        boolean previouslyPlayed = episode.hasFlag(8);
        // Flag 16 tints both icons with the favorite colour, ahead of the new-and-unplayed rule.
        if (episode.hasFlag(16)) {
            holder.statusIcon.setColorFilter(favoriteColorFilter);
            holder.downloadingIcon.setColorFilter(favoriteColorFilter);
        } else {
            // The primary color is used only for a new episode not yet played. Every other case
            // uses secondaryColorFilter.
            ColorFilter colorFilter = (!isNew || previouslyPlayed) ? secondaryColorFilter : primaryColorFilter;
            holder.statusIcon.setColorFilter(colorFilter);
            holder.downloadingIcon.setColorFilter(colorFilter);
        }
        boolean downloaded = this.downloadManager.isAvailableOffline(episode);
        boolean downloading = this.downloadManager.isTransferring(episode);
        boolean waitingOnDownload = this.downloadManager.isToDownload(episode);
        // Transferring, downloaded or queued episodes get the percent view; with no cached
        // percent, -1 is passed, which bindProgress clamps to 0 and shows as "0%".
        if (downloading || downloaded || waitingOnDownload) {
            String key = episode.podcastUid + "." + episode.uid;
            bindProgress(holder, progressByKey.containsKey(key) ? progressByKey.get(key).intValue() : -1L);
        } else {
            bindDownloadState(holder, episode);
        }
        // Edit mode hides the accessory group and shows the edit group; the playlist reel is
        // visible only on the now-playing row.
        if (isEditing()) {
            holder.accessoryGroup.setVisibility(View.GONE);
            holder.editGroup.setVisibility(View.VISIBLE);
            holder.dragHandle.setColorFilter(secondaryColorFilter);
            boolean currentlyPlayed = isNowPlaying(episode);
            holder.playlistReelView.setVisibility(currentlyPlayed ? View.VISIBLE : View.GONE);
            // Despite its name, this local holds the night-mode check: white filter at night,
            // accent filter otherwise.
            boolean isTransferring = ThemeUtils.isNightMode(context);
            holder.playlistReelView.setColorFilter(isTransferring ? whiteColorFilter : primaryColorFilter);
            // The reel spins only when this row is the now-playing episode and the player reports
            // active playback.
            if (!isPlaybackActive() || !currentlyPlayed) {
                stopAnimation(holder.playlistReelView);
            } else {
                startRotation(holder.playlistReelView);
            }
            // The early return skips the normal-mode reset below.
            registerEditDragHandle(holder, holder.editGroup);
            return;
        }
        // A recycled holder may still carry edit-mode state, so normal mode resets these
        // visibilities and unregisters the drag handle.
        holder.accessoryGroup.setVisibility(View.VISIBLE);
        holder.editGroup.setVisibility(View.GONE);
        holder.playlistReelView.setVisibility(View.GONE);
        unregisterDragHandle(holder, holder.editGroup);
    }

    private void bindProgress(EpisodeViewHolder holder, long percent) {
        // Negative input, such as the -1 for no cached percent, is shown as 0.
        if (percent < 0) {
            percent = 0L;
        }
        boolean waiting = downloadManager.isTransferring(holder.episode);
        boolean available = downloadManager.isAvailableOffline(holder.episode);
        boolean waitToDownload = downloadManager.isToDownload(holder.episode);
        // The status icon shows only when the episode is neither transferring nor queued; the
        // downloading icon shows in exactly the opposite case.
        boolean noInteraction = !waiting && !waitToDownload;
        holder.statusIcon.setVisibility(noInteraction ? View.VISIBLE : View.GONE);
        holder.downloadingIcon.setVisibility((waiting || waitToDownload) ? View.VISIBLE : View.GONE);
        int iconResId = 0;
        // While transferring, the downloading icon spins and resource 0 clears the status image;
        // otherwise the spin stops and the status image is chosen by offline availability.
        if (waiting) {
            startRotation(holder.downloadingIcon);
        } else {
            stopAnimation(holder.downloadingIcon);
            iconResId = available ? R.drawable.ic_download_error_32 : R.drawable.ic_sdcard_32;
        }
        holder.statusIcon.setImageResource(iconResId);
        ThemeUtils.applyProgressViewTheme(holder.progressView, true);
        // The bar shows percent out of 100 with fill mode 0; history, bookmarks and recent markers
        // are cleared so a recycled row shows none of the overlays that bindDownloadState sets.
        holder.progressView.setPositionAndLength(percent, 100L);
        holder.progressView.setFillMode(0);
        holder.progressView.setProgressHistory(null);
        holder.progressView.setBookmarks(null);
        holder.progressView.setRecent(null);
        holder.progressView.setVisibility(View.VISIBLE);
        // Locale.US keeps ASCII digits; for example 42 becomes "42%".
        String format = String.format(Locale.US, "%d%%", percent);
        holder.sizeLabel.setText(format);
    }

    private void bindDownloadState(EpisodeViewHolder holder, PodcastEpisode episode) {
        long fileSize = downloadManager.getFileSize(episode);
        boolean offline = downloadManager.isDownloaded(episode);
        // With no local file (size 0 or less), the size falls back to the feed's declared
        // mediaSize.
        String sizeString = fileSize > 0L ? Utils.convertSizeToString(fileSize) : Utils.convertSizeToString(episode.mediaSize);
        holder.sizeLabel.setText(sizeString);
        int statusIconResId = 0;
        // Status icon priority: the reel for the now-playing episode (spinning only while playback
        // is active), then the playlist check, then an icon for the file's state.
        if (isNowPlaying(episode)) {
            statusIconResId = R.drawable.ic_tab_reel;
            if (isPlaybackActive()) {
                startRotation(holder.statusIcon);
            } else {
                stopAnimation(holder.statusIcon);
            }
        } else if (isInPlaylist(episode)) {
            statusIconResId = R.drawable.ic_playlist_check_32;
            stopAnimation(holder.statusIcon);
        } else {
            // With a positive file size, isDownloaded picks the sdcard icon, otherwise the error
            // icon; with no file, the download icon is used.
            statusIconResId = fileSize > 0L ? (offline ? R.drawable.ic_sdcard_32 : R.drawable.ic_download_error_32) : R.drawable.ic_file_download_32;
            stopAnimation(holder.statusIcon);
        }
        holder.statusIcon.setImageResource(statusIconResId);
        holder.statusIcon.setVisibility(View.VISIBLE);
        // Only bindProgress shows the downloading icon, so here it is hidden and its spin cleared.
        holder.downloadingIcon.setVisibility(View.GONE);
        holder.downloadingIcon.clearAnimation();
        ProgressHistory progressHistory = episode.getProgressList();
        // The progress bar is shown if the file is offline, or if there is progress history and a
        // known duration. Otherwise it is made INVISIBLE, which keeps the row layout stable.
        if (offline || progressHistory.getRangeCount() > 0 && episode.duration > 0) {
            // Times are in milliseconds and are converted to seconds. Duration is at least 1 and
            // never less than position. For example, position 90000 with duration 0 gives
            // position 90 and length 90.
            long position = episode.position / 1000;
            long duration = episode.duration / 1000;
            if (duration < 1) {
                duration = 1;
            }
            if (duration < position) {
                duration = position;
            }
            ThemeUtils.applyProgressViewTheme(holder.progressView, false);
            holder.progressView.setPositionAndLength(position, duration);
            // Fill mode 1 with history and bookmarks shows playback progress, unlike the plain
            // percent fill of bindProgress.
            holder.progressView.setFillMode(1);
            holder.progressView.setProgressHistory(progressHistory);
            holder.progressView.setBookmarks(episode.getBookmarkList());
            holder.progressView.setRecent(null);
            holder.progressView.setVisibility(View.VISIBLE);
            return;
        }
        holder.progressView.setVisibility(View.INVISIBLE);
    }

    private boolean isInPlaylist(PodcastEpisode episode) {
        // Membership is checked against the player state's queue, not against this adapter's list.
        return this.downloadManager.getPlayerState().containsEpisode(episode);
    }

    // The now-playing row shows the player's copy of the episode
    private PodcastEpisode getDisplayEpisode(int position) {
        PodcastEpisode episode = getEpisode(position);
        if (isNowPlaying(episode)) {
            return this.downloadManager.getPlayerState().currentEpisode;
        }
        return episode;
    }

    private void stopAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    private boolean isPlaybackActive() {
        // True only when the manager reports playing and the player state's playing flag is also
        // set.
        if (this.downloadManager.isPlaying()) {
            return this.downloadManager.getPlayerState().playing;
        }
        return false;
    }

    private boolean isNowPlaying(PodcastEpisode episode) {
        if (this.downloadManager.isPlaying()) {
            // Uids are compared ignoring case; when the manager does not report playing, no row
            // counts as now playing.
            return this.downloadManager.getPlayerState().currentEpisode.uid.equalsIgnoreCase(episode.uid);
        }
        return false;
    }

    private Show getPodcast(PodcastEpisode episode) {
        if (episode == null) {
            return null;
        } else {
            // The lookup is by podcastUid; bindEpisode checks the result for null before using it.
            return PodcastManager.getInstance(context).findShow(episode.podcastUid);
        }
    }

    /**
     * When a holder reattaches, any animation it still carries that has not started is started, so
     * an icon's spin resumes after scrolling back into view.
     */
    private void resumeAnimations(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
        if (viewHolder != null) {
            EpisodeViewHolder holder = (EpisodeViewHolder) viewHolder;
            Animation statusAnimation = holder.statusIcon.getAnimation();
            if (statusAnimation != null && !statusAnimation.hasStarted()) {
                statusAnimation.startNow();
            }
            Animation downloadingAnimation = holder.downloadingIcon.getAnimation();
            if (downloadingAnimation != null && !downloadingAnimation.hasStarted()) {
                downloadingAnimation.startNow();
            }
        }
    }

    public PodcastEpisode getEpisode(int position) {
        return episodes.get(position);
    }

    public void refreshVisibleProgress() {
        if (attachedHolders != null && attachedHolders.size() != 0) {
            for (int i = 0; i < attachedHolders.size(); i++) {
                EpisodeViewHolder holder = (EpisodeViewHolder) attachedHolders.get(i);
                int position = holder.getAdapterPosition();
                // getAdapterPosition gives -1 while a holder has no valid position, so the range
                // check skips such holders; only now-playing rows are rebound.
                if (isNowPlaying(holder.episode) && position >= 0 && position < getItemCount()) {
                    bindEpisode(holder, position);
                }
            }
        }
    }

    public void setProgress(PodcastEpisode episode, int progress) {
        String key = episode.podcastUid + "." + episode.uid;
        // Any value above -1 is cached under "<podcastUid>.<uid>", for example 37 under "a.b"; -1
        // or lower drops the entry.
        if (progress > -1) {
            this.progressByKey.put(key, progress);
        } else {
            this.progressByKey.remove(key);
        }
        for (int i = 0; i < this.attachedHolders.size(); i++) {
            EpisodeViewHolder holder = (EpisodeViewHolder) this.attachedHolders.get(i);
            // A row matches only when both uid and podcastUid are equal, because uids alone are
            // not keyed per show.
            if (episode.uid.equals(holder.episode.uid) && episode.podcastUid.equals(holder.episode.podcastUid)) {
                // A dropped entry sends the row back to its download state instead of a percent.
                if (this.progressByKey.containsKey(key)) {
                    bindProgress(holder, this.progressByKey.get(key).intValue());
                } else {
                    bindDownloadState(holder, episode);
                }
            }
        }
    }

    /**
     * Invoked from onViewAttachedToWindow, so the base attach handling still runs before the
     * holder is tracked.
     */
    public void onHolderAttached(BaseRecyclerAdapter.BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        attachedHolders.add(holder);
        resumeAnimations(holder);
    }

    public void setEpisodes(List<PodcastEpisode> episodeList, boolean featureDescription) {
        this.showDescription = featureDescription;
        // Cached percents are cleared on every new list, so rows show their download state, or 0%
        // while transferring, until setProgress reports again.
        this.progressByKey.clear();
        // The given list is held by reference, not copied; null is replaced with an empty list.
        this.episodes = episodeList;
        if (this.episodes == null) {
            this.episodes = new ArrayList();
        }
        notifyDataSetChanged();
    }

    public void onHolderDetached(BaseRecyclerAdapter.BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        attachedHolders.remove(holder);
    }

    @Override
    public Object getItem(int position) {
        return getEpisode(position);
    }

    @Override
    public int getItemCount() {
        return this.episodes.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the uid's hashCode, so it follows the episode rather than its
        // position.
        return this.episodes.get(position).uid.hashCode();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        bindEpisode(holder, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mContext comes from the base adapter.
        View v = LayoutInflater.from(mContext).inflate(R.layout.episode_list_row, parent, false);
        return new EpisodeViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        // Attach and detach are routed through the public onHolder methods, which keep
        // attachedHolders in step.
        onHolderAttached(holder);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        onHolderDetached(holder);
    }
}
