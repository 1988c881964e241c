package com.garrotec.podcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * The host's part for the media service, as a device's system does it: the service is created for
 * the app's bind, and the start intents the app sends are delivered to it.
 */
class ServiceHost {
    final ServiceController<MediaService> media;
    private final Application app = RuntimeEnvironment.getApplication();
    private int startId;

    ServiceHost() {
        Intent bind = new Intent(app, MediaService.class);
        media = Robolectric.buildService(MediaService.class, bind).create();
        // The app's bind to MediaService receives this service's binder, so the app and the test
        // drive the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), media.get().onBind(bind));
    }

    /**
     * Runs the app for that many seconds, delivering start intents as they come. The player's
     * threads and the service's progress timer run in real time, so the app's clock keeps pace.
     */
    void run(double seconds) throws InterruptedException {
        // Ten 100 ms steps per second, e.g. 0.5 runs 5 steps. Start intents are delivered at the
        // top of each step.
        for (int step = 0; step < seconds * 10; step++) {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (MediaService.class.getName().equals(start.getComponent().getClassName())) {
                    // Start ids rise from 1 across all deliveries. Started intents for other
                    // services are dropped.
                    media.withIntent(start).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // A real sleep matches the looper's 100 ms so threads running in real time keep pace
            // with the app's clock.
            Thread.sleep(100);
        }
    }
}
