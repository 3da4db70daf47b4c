/*
 * Drives the library through one foreground session under Robolectric. The application class
 * starts the session with the offer from -Doffer. The test then starts an activity, logs each
 * event, sends them and asks for the multi identifier. Finally it stops the activity and waits for
 * Tracking.
 */
package de.daltalix.example;

import android.app.Application;

import de.daltalix.app.IOLActivity;
import de.daltalix.lib.IOLEventType;
import de.daltalix.lib.IOLSession;
import de.daltalix.lib.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The example app: starts the library as a host app does, logs the events named in -Devents
 * (each NAME or NAME:category:comment), sends them and goes to the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.SampleApplication.class)
public class ExampleApp {

    public static class SampleApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Routes Android log output to standard output so the library's messages show in the
            // console.
            ShadowLog.stream = System.out;
            IOLSession.initIOLSession(this, System.getProperty("offer", "ExampleOffer"), null, null, true);
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<IOLActivity> activity = Robolectric.buildActivity(IOLActivity.class).setup();
        for (String event : System.getProperty("events", "ViewAppeared").split(",")) {
            // The limit of 3 keeps later colons in the comment, so GameWon:score:a:b gives
            // category score and comment a:b. An unknown name makes valueOf throw.
            String[] parts = event.split(":", 3);
            IOLSession.logEvent(IOLEventType.valueOf(parts[0]), parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
        }
        IOLSession.sendLoggedEvents();
        IOLSession.requestMultiIdentifier(id -> System.out.println("Multi identifier: " + id));
        activity.stop();
        Tracking.await();
    }
}
