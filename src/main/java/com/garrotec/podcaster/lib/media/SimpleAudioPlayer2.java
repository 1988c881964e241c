/*
 * Wraps one ExoPlayer instance behind SimpleMediaPlayerInf so it can play a single audio URI,
 * either over HTTP or from a local URI, once or looped. Callers create it with newPlayer, call
 * prepare(uri, repeatCount) to build and load a source, then drive it with play, pause, seekTo and
 * stop, and finish with release. Lifecycle is tracked by mReleased, mPaused, mEnded and
 * mAudioSource, alongside ExoPlayer's own playWhenReady flag. The class registers itself as the
 * player's event listener and turns ExoPlayer state changes into PlayerListener callbacks. Volume
 * and speed are clamped and cached, so their getters still answer after release.
 */
package com.garrotec.podcaster.lib.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.garrotec.podcaster.lib.Log;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Simple Audio Player for playing streaming audio or local audio using the ExoPlayer2.
 */
public class SimpleAudioPlayer2 implements SimpleMediaPlayerInf, ExoPlayer.EventListener {
    public static final String TAG = "SimpleAudioPlayer";
    private Context mContext;
    private SimpleExoPlayer mPlayer;
    private MediaSource mAudioSource;
    private SimpleMediaPlayerInf.PlayerListener mListener;
    /**
     * Passed to Util.getUserAgent as the application name when an HTTP source is built; the
     * constructor overwrites the empty default.
     */
    private String mUserAgent = "";
    /**
     * Set only by releasePlayer and never reset, so once it is true isInitialized stays false and
     * the guarded methods do nothing.
     */
    private boolean mReleased = false;
    /**
     * True only between pause() and the next play() or stop(); it separates a user pause from
     * other moments when playWhenReady is false.
     */
    private boolean mPaused = false;
    /**
     * Set when playback reaches STATE_ENDED, so the following playWhenReady=false event reports
     * onPlayEnded rather than onPlayStopped; cleared only when a later READY state arrives.
     */
    private boolean mEnded = false;
    /**
     * Cached clamped values, returned by the getters while no live player exists.
     */
    private float mVolume = 1;
    private float mSpeed = 1;

    /**
     * Keeps the application context rather than the caller's, so the player does not hold onto an
     * Activity.
     */
    private SimpleAudioPlayer2(Context context, String userAgent){
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;
        mPlayer = buildExoPlayer();
        // mPlayer must be assigned before these calls, otherwise isInitialized is false and the
        // defaults would only be cached, not applied to the player.
        setVolume(mVolume);
        setSpeed(mSpeed);
        mReleased = false;
    }

    /**
     * Builds a player with default track selection, buffering and renderers.
     */
    private SimpleExoPlayer buildExoPlayer(){
        // Track Selector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        // Load Control
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Renderers Factory
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

        // Exo Player
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // Registering this object is what makes onPlayerStateChanged and onPlayerError fire for
        // this player.
        player.addListener(this);
        return player;
    }

    /**
     * Create a new audio player for playing streaming audio or local audio
     */
    public static SimpleAudioPlayer2 newPlayer(Context context, String userAgent){
        return new SimpleAudioPlayer2(context, userAgent);
    }

    /**
     * Prepare Media Source based on media path
     */
    private MediaSource prepareMediaSource(String contentName, int repeatCount) {
        // Returns null for a null or empty path and for any exception while building, and prepare
        // treats null as a failed prepare.
        try{
            MediaSource mediaSource;
            if(contentName != null && contentName.length() != 0){
                // Expands the stored name into a full user-agent string for HTTP requests.
                String userAgent = Util.getUserAgent(mContext, mUserAgent);
                // The true flag lets redirects between http and https be followed instead of
                // failing.
                DataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true /* allowCrossProtocolRedirects */);
                Uri uri = Uri.parse(contentName);
                // For file, asset and content URIs this factory reads locally; other schemes go
                // through the HTTP factory above.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, null, httpDataSourceFactory);
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
                // Example: repeatCount 3 plays the source three times in a row, 0 plays it once
                // unwrapped, and any negative value loops without end.
                if(repeatCount > 0){
                    mediaSource = new LoopingMediaSource(mediaSource, repeatCount);
                }else if(repeatCount < 0){
                    mediaSource = new LoopingMediaSource(mediaSource);
                }
            }else{
                Log.e(TAG, "Failed to prepare invalid path.");
                mediaSource = null;
            }
            return mediaSource;
        }catch(Exception e){
            Log.e(TAG, "Failed to prepare audio source: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get the current position of music
     *
     * @return The current position in milli second
     */
    @Override
    public synchronized long getCurrentPosition(){
        // Gives 0 rather than throwing when there is no player or it has been released.
        return !isInitialized() ? 0 : mPlayer.getCurrentPosition();
    }

    /**
     * Get the duration of music
     *
     * @return The duration length of current source
     */
    @Override
    public synchronized long getDuration(){
        return !isInitialized() ? 0 : mPlayer.getDuration();
    }

    /**
     * Check if the player is initialized or not.
     *
     * @return true if the player was initialized, otherwise false
     */
    @Override
    public synchronized boolean isInitialized(){
        return (mPlayer != null && !mReleased ? true : false);
    }

    /**
     * Check if player get paused or not.
     * @return true if player was paused and is not playing.
     */
    @Override
    public synchronized boolean isPaused() {
        // Needs both the flag and playWhenReady false, so a paused player that is resumed by other
        // means no longer counts as paused.
        return (!isPlaying() && mPaused ? true : false);
    }

    /**
     * Check if the player is playing or not.
     *
     * @return true if the player was playing, otherwise false
     */
    @Override
    public synchronized boolean isPlaying(){
        // Reports playWhenReady, not actual output, so this is already true while the source is
        // still buffering.
        return (!isInitialized() ? false : mPlayer.getPlayWhenReady());
    }

    /**
     * Check if player get prepared or not.
     * @return true if audio source exist, otherwise false.
     */
    @Override
    public synchronized boolean isPrepared(){
        // Depends only on a source being held; stop and releaseDataSource clear it, so a fresh
        // prepare is needed before play succeeds again.
        return (isInitialized() && mAudioSource != null ? true : false);
    }

    /**
     * Returns an ExoPlayer STATE_ constant, or -1 once there is no live player.
     */
    @Override
    public int getPlayerState() {
        return (isInitialized() ? mPlayer.getPlaybackState() : -1);
    }

    /**
     * Pause the audio playback
     */
    @Override
    public synchronized void pause(){
        // Acts only while playing, so a pause before play leaves mPaused false.
        if(isInitialized() && isPlaying()){
            mPaused = true;
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Start playing the audio with the data source which was initialized by setting
     * a contentName.
     *
     * @return true if it can be started playing, otherwise false
     */
    @Override
    public synchronized boolean play(){
        boolean canPlay;
        if(!isInitialized()){
            Log.e(TAG, "Failed to play Music. ExoPlayer is not initialized or has been released.");
            canPlay = false;
        }else if(!isPrepared()){
            Log.e(TAG, "Failed to play Music. ExoPlayer has not prepared a data source.");
            canPlay = false;
        }else{
            mPaused = false;
            mPlayer.setPlayWhenReady(true);
            // The result is read back from the player instead of assumed.
            canPlay = mPlayer.getPlayWhenReady();
        }
        return canPlay;
    }

    /**
     * Prepare for playing
     * @return true if player get prepared.
     */
    @Override
    public synchronized boolean prepare(String sourceUri, int repeatCount){
        // Replaces any earlier source. Example: prepare(null, 0) logs, leaves mAudioSource null,
        // calls onPrepareFailed and returns false.
        mAudioSource = prepareMediaSource(sourceUri, repeatCount);
        if(mAudioSource != null) {
            mPlayer.prepare(mAudioSource);
        }
        if(!isPrepared()){
            if(mListener!= null){
                mListener.onPrepareFailed(this);
            }
            return false;
        }else{
            if(mListener != null){
                mListener.onPlayerPrepared(this);
            }
            return true;
        }
    }

    /**
     * Order matters: stop playback, drop the source, then release ExoPlayer; after this the
     * instance cannot be reused and a new one must come from newPlayer.
     */
    @Override
    public void release() {
        stop();
        releaseDataSource();
        releasePlayer();
    }

    /**
     * Also called from onPlayerStateChanged when no listener is set, so an unwatched player drops
     * its source once it stops.
     */
    public synchronized void releaseDataSource(){
        if(mAudioSource != null){
            stop();
            mAudioSource = null;
        }
    }

    /**
     * The player is not rebuilt afterwards; mReleased makes the other guarded methods no-ops from
     * here on.
     */
    public synchronized void releasePlayer(){
        if (isInitialized()) {
            stop();
            mPlayer.release();
            mReleased = true;
        }
    }

    @Override
    public synchronized void seekTo(long timeInMilliSeconds){
        if(isInitialized()){
            mPlayer.seekTo(timeInMilliSeconds);
        }
    }

    /**
     * The false flag tells ExoPlayer not to manage audio focus itself. Only a null check guards
     * this call, not mReleased.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAudioAttributes(AudioAttributes audioAttributes){
        if(mPlayer != null){
            mPlayer.setAudioAttributes(audioAttributes, false);
        }
    }

    @Override
    public synchronized void setListener(SimpleMediaPlayerInf.PlayerListener listener){
        mListener = listener;
    }

    @Override
    public synchronized void setSpeed(float speed) {
        // Example: 3.0 becomes 2 and 0.25 becomes 0.5; the clamped value is cached even when there
        // is no live player.
        if(speed < 0.5){
            speed = 0.5f;
        }else if(speed > 2){
            speed = 2;
        }
        mSpeed = speed;
        if(isInitialized()){
            //Won't support pitch so we set it to 1 always
            PlaybackParameters params = new PlaybackParameters(speed, 1);
            mPlayer.setPlaybackParameters(params);
        }
    }

    @Override
    public synchronized void setVolume(float volume){
        float targetVolume = volume;
        // Example: 1.5 becomes 1 and -0.2 becomes 0.
        if(targetVolume > 1){
            targetVolume = 1;
        }else if(targetVolume < 0){
            targetVolume = 0;
        }
        mVolume = targetVolume;
        if(isInitialized()){
            mPlayer.setVolume(targetVolume);
        }
    }

    @Override
    public synchronized void stop(){
        // Only acts while playing or paused; an idle or never-started player is left as is.
        // playWhenReady is cleared after stop() so that isPlaying() reports false afterwards, and
        // the source is dropped since a stopped player must be prepared again.
        if(isInitialized() && (isPlaying() || isPaused())){
            // mPaused is cleared so isPaused reads false after a stop.
            mPaused = false;
            mPlayer.stop();
            mPlayer.setPlayWhenReady(false);
            mAudioSource = null;
        }
    }

    @Override
    public synchronized float getSpeed(){
        // While live this reads the speed the player actually holds, not the cached field.
        return (!isInitialized() ? mSpeed : mPlayer.getPlaybackParameters().speed);
    }

    @Override
    public synchronized float getVolume(){
        return (!isInitialized() ? mVolume : mPlayer.getVolume());
    }

    /**
     * Empty callbacks such as this one only satisfy the listener interface.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Maps ExoPlayer events to listener calls. Trace at end of track: ENDED arrives with
     * playWhenReady true, mEnded is set and stop() clears playWhenReady; the resulting false event
     * then reports onPlayEnded.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "Player state changed: " + playbackState + " Play when ready: " + playWhenReady);
        if(playWhenReady){
            if(playbackState == ExoPlayer.STATE_ENDED){
                // The guard keeps a repeated ENDED event from stopping twice.
                if(!mEnded){
                    mEnded = true;
                    stop();
                }
            }else if(playbackState == ExoPlayer.STATE_BUFFERING){
                if(mListener != null){
                    mListener.onPlayBuffering(this);
                }
            }else if(playbackState != ExoPlayer.STATE_IDLE){
                mEnded = false;
                if(mListener != null){
                    mListener.onPlayStarted(this);
                }
            }
        }else{
            // A pause also lands here and is reported as onPlayStopped, because only mEnded is
            // checked.
            if(mListener != null){
                if(mEnded){
                    mListener.onPlayEnded(this);
                }else{
                    mListener.onPlayStopped(this);
                }
            }else if(!mPaused){
                releaseDataSource();
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only logs and forwards the error; the player state itself is left unchanged.
        Log.d(TAG, "Play error: " + error.getMessage());
        if (mListener != null) {
            mListener.onPlayException(this, error);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }
}
