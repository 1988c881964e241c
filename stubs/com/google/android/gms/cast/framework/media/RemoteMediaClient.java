/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** The player of a cast session; with no session there is never one. */
public abstract class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();
        void onMetadataUpdated();
        void onQueueStatusUpdated();
        void onPreloadStatusUpdated();
        void onSendingRemoteMediaRequest();
        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }

    public abstract void addListener(Listener listener);
    public abstract boolean addProgressListener(ProgressListener listener, long periodMs);
    public abstract void removeListener(Listener listener);
    public abstract void removeProgressListener(ProgressListener listener);
    public abstract PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long playPositionMs);
    public abstract PendingResult<MediaChannelResult> play();
    public abstract PendingResult<MediaChannelResult> pause();
    public abstract PendingResult<MediaChannelResult> stop();
    public abstract PendingResult<MediaChannelResult> seek(long position);
    public abstract PendingResult<MediaChannelResult> setStreamVolume(double volume);
    public abstract boolean isPlaying();
    public abstract boolean isPaused();
    public abstract boolean isBuffering();
    public abstract long getStreamDuration();
    public abstract long getApproximateStreamPosition();
    public abstract MediaStatus getMediaStatus();
    public abstract MediaInfo getMediaInfo();
    /**
     * Object here; Cast returns a MediaQueueItem.
     */
    public abstract Object getCurrentItem();
}
