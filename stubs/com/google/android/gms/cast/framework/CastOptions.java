/*
 * Stand-in for Google Cast (play-services-cast-framework), a device this host does not have: no
 * cast device is ever found, so no session starts. Only the members the app calls.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    public static class Builder {
        /**
         * Values are dropped; Cast's builder keeps them.
         */
        public Builder setReceiverApplicationId(String applicationId) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions options) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }
}
