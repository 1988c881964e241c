/*
 * Stand-in for Google Play services analytics (play-services-analytics-impl is not served here): hits
 * are written to the log instead of being sent. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    protected static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> hit = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T set(String key, String value) {
            hit.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String value) {
            return set("cd" + index, value);
        }

        public T setCustomMetric(int index, float value) {
            return set("cm" + index, String.valueOf(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
        public EventBuilder setValue(long value) { return set("value", String.valueOf(value)); }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder setNetwork(String network) { return set("network", network); }
        public SocialBuilder setAction(String action) { return set("action", action); }
        public SocialBuilder setTarget(String target) { return set("target", target); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder setCategory(String category) { return set("category", category); }
        public TimingBuilder setVariable(String variable) { return set("variable", variable); }
        public TimingBuilder setLabel(String label) { return set("label", label); }
        public TimingBuilder setValue(long value) { return set("value", String.valueOf(value)); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
    }
}
