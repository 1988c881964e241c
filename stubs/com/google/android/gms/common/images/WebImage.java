/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    /**
     * URL dropped; Cast's WebImage keeps it.
     */
    public WebImage(Uri url) {
    }
}
