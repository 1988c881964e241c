package com.garrotec.podcaster;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives each test a new application and data directory but keeps the app's static
 * fields: the singletons are cleared after each test, so the next one starts as a new process does.
 */
public final class Singletons {
    private static final String[] CLASSES = {
        "com.garrotec.podcaster.PodcastManager", "com.garrotec.podcaster.Podcaster", "com.garrotec.podcaster.model.AppSettings",
        "com.garrotec.podcaster.MediaServiceController", "com.garrotec.podcaster.ImageUtils",
        "com.garrotec.podcaster.lib.firebase.LoginManager", "com.garrotec.podcaster.lib.firebase.RemoteConfigHelper",
        "com.garrotec.podcaster.lib.cast.v3.GoogleCastHelper", "com.garrotec.podcaster.lib.webclient.TransfersManager",
        "com.garrotec.podcaster.lib.webclient.CacheManager", "com.garrotec.podcaster.lib.AppRater", "com.garrotec.podcaster.lib.Log",
        "com.garrotec.podcaster.lib.GAHelper", "com.garrotec.podcaster.view.widget.PlaybackWidgetProvider",
        "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
        "com.garrotec.podcaster.view.episodes.SettingsAppFragment",
    };

    public static void clear() throws Exception {
        for (String name : CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType().isPrimitive() ? field.get(null) : null);
                }
            }
        }
    }
}
