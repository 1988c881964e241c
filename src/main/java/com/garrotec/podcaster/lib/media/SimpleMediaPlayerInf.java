package com.garrotec.podcaster.lib.media;

/**
 * <p>Common interface for media player implementations.</p>
 *
 */
public interface SimpleMediaPlayerInf {

    /**
     * Callback listener interface
     *
     */
    public interface PlayerListener {
        /**
         * Each callback passes the player that raised it, so one listener can serve several
         * players.
         */
        void onPlayStarted(SimpleMediaPlayerInf player);

        void onPlayStopped(SimpleMediaPlayerInf player);

        /**
         * Reports a failure during playback. Failures while preparing go to onPrepareFailed.
         */
        void onPlayException(SimpleMediaPlayerInf player, Exception e);

        void onPlayEnded(SimpleMediaPlayerInf player);

        void onPlayBuffering(SimpleMediaPlayerInf player);

        /**
         * Fires when preparing finishes after prepare returned true. play should wait for this
         * event.
         */
        void onPlayerPrepared(SimpleMediaPlayerInf player);

        void onPrepareFailed(SimpleMediaPlayerInf player);
    }

    /**
     * Sets a callback listener
     *
     * @param listener the listener
     */
    void setListener(PlayerListener listener);

    /**
     * Start or resume playback. You must call prepare before calling play.
     *
     * @return true if the play was successful
     */
    boolean play();

    /**
     * Stops playback.
     */
    void stop();

    /**
     * Starts buffering the media source for future playback
     *
     * @param source the source of the audio
     * @param streamType the audio stream type (See AudioManager.STREAM_XXXX)
     * @return true if the prepare was initiated (or completed), false otherwise.  Listen for the onPlayerPrepared event
     */
    boolean prepare(String source, int streamType);

    /**
     * Pause playback.
     */
    void pause();

    /**
     * Releases the player.
     */
    void release();

    /**
     * Tell the player to seek to the specified playback position
     *
     * @param position the position to go to
     */
    void seekTo(long position);

    /**
     * Speed is a multiple of normal speed, as returned by getSpeed.
     */
    void setSpeed(float speed);

    /**
     * Sets the player's volume, the value returned by getVolume.
     */
    void setVolume(float volume);

    /**
     * Gets the player's current playback position
     *
     * @return the player's current playback position
     */
    long getCurrentPosition();

    /**
     * Gets the player's duration
     *
     * @return the player's duration
     */
    long getDuration();

    /**
     * Gets the player's current state.
     * <p>0 is normal state.</p>
     *
     * @return the player's current state
     */
    int getPlayerState();

    /**
     * Gets whether the player is currently paused
     *
     * @return true if currently paused, false otherwise
     */
    boolean isPaused();

    /**
     * Gets whether the player is currently playing
     *
     * @return true if currently playing, false otherwise
     */
    boolean isPlaying();

    /**
     * Gets whether the player is initialized
     *
     * @return true if initialized, false otherwise
     */
    boolean isInitialized();

    /**
     * Gets whether the player is prepared
     *
     * @return true if prepared, false otherwise
     */
    boolean isPrepared();

    /**
     * The player's current playback speed as a multiple of normal speed.
     *
     * @return the player's current playback speed
     */
    float getSpeed();

    /**
     * Gets the player's current volume
     *
     * @return the player's current volume
     */
    float getVolume();

}
