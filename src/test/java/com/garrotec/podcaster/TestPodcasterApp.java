package com.garrotec.podcaster;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * The host's part, no more: Robolectric creates this in place of the manifest's application (its
 * "Test" prefix is Robolectric's rule) and it gives the app the native library directory that a
 * device always has and Robolectric leaves unset, before Fresco starts.
 */
public class TestPodcasterApp extends PodcasterApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationInfo info = base.getApplicationInfo();
        File libraries = new File(info.dataDir, "lib");
        libraries.mkdirs();
        info.nativeLibraryDir = libraries.getPath();
    }
}
