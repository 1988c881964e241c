/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Cast's reads the manifest's OptionsProvider; this doesn't.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
