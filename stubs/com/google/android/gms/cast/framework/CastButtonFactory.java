/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    /** No route is ever found, so the button has nothing to offer. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        // Cast would also set the route selector.
        return menu.findItem(menuResourceId);
    }
}
