/*
 * Player state codes, with 0 meaning the normal state and negative values meaning error or
 * unknown, plus loop-count settings.
 */
package com.garrotec.podcaster.lib.media;

public class SimpleMediaPlayerConstants {
    /*
     * Player state constants
     */
    public final static int PLAYER_STATE_NORMAL = 0;
    public final static int PLAYER_STATE_UNKNOWN = -2;
    public final static int PLAYER_STATE_ERROR = -1;

    public final static int LOOP_FOREVER = -1;
    public final static int LOOP_NO_LOOP = 0;
}
