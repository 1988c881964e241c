package com.garrotec.podcaster;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part for sound: a device's AudioTrack plays its frames in time, so the head position
 * follows the clock while playing (Robolectric's would have played every frame written at once).
 */
@Implements(AudioTrack.class)
public class ClockAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /**
     * Milliseconds spent playing, counted only between calls made while the track plays.
     */
    private long playedMs;
    /**
     * -1 means not checked yet, so the first call adds no time.
     */
    private long lastCheck = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        // Time adds up only while playing, so a pause stops the head moving.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastCheck >= 0) {
            playedMs += now - lastCheck;
        }
        lastCheck = now;
        // The head never passes what was written. Example: 250 ms played at 8000 Hz gives 8000 *
        // 250 / 1000 = 2000 frames.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // After a flush the head starts again at zero.
        playedMs = 0;
    }
}
