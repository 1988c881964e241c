/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    public static class Builder {
        /**
         * Ignored; Cast takes NotificationOptions.
         */
        public Builder setNotificationOptions(Object options) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
