/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();

    /** Kept, and never called: no device, so no session starts, resumes or ends. */
    public void addSessionManagerListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    /** There is never a current session to end. */
    public void endCurrentSession(boolean stopCasting) {
    }
}
