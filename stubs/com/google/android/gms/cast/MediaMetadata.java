/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

/** What a cast device would show; with no device it goes nowhere. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    public MediaMetadata(int mediaType) {
    }

    /**
     * Dropped; Cast's MediaMetadata stores the string.
     */
    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
