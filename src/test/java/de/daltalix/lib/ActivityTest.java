/*
 * Checks that events left on disk by an earlier run are sent first and in order, and that a
 * background reached offline archives its events. Stored events are seeded before the session
 * starts offline. A full cycle with the network restored must deliver the stalled, archived and
 * new events in one batch. A later offline cycle must leave only its own two events in the
 * archive.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.daltalix.app.IOLActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * Builds a one-element array shaped like a stored application event, stamped with the current
     * second.
     */
    private static JSONArray event(String state, String comment) throws Exception {
        return new JSONArray().put(new JSONObject().put("identifier", "application").put("state", state).put("comment", comment)
                .put("timestamp", System.currentTimeMillis() / 1000));
    }

    private static List<String> names(JSONArray events) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Each entry becomes state or state:comment, such as start:stalled, so the assertion
            // checks both order and origin.
            names.add(event.getString("state") + (event.has("comment") ? ":" + event.getString("comment") : ""));
        }
        return names;
    }

    @Test
    public void foregroundAndBackgroundSendArchiveAndReadBackEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Left by an earlier run: archived events and those of an unfinished dispatch.
        new EventStore(context).saveEvents(event("enterBackground", "archived"));
        new EventStore(context).saveSending(event("start", "stalled"));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        try (TestServer server = new TestServer()) {
            // Offline at the start, so the archive is not sent before the stalled events are merged.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            IOLSession.initIOLSession(context, "offer", true);
            ActivityController<IOLActivity> activity = Robolectric.buildActivity(IOLActivity.class).setup();
            // Starting and stopping a second activity while the first stays started adds no
            // enterForeground or enterBackground of its own, as the expected list shows.
            Robolectric.buildActivity(IOLActivity.class).setup().stop();
            Tracking.await();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Stopping the last started activity with the network back sends one batch headed by
            // the stalled event, then the archived one.
            activity.stop();
            assertEquals(List.of("start:stalled", "enterBackground:archived", "start", "enterForeground", "enterBackground"),
                    names(server.nextEvents().getJSONArray("events")));
            Tracking.await();

            // With no connection the events of the background are archived and read back.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Robolectric.buildActivity(IOLActivity.class).setup().stop();
            Tracking.await();
            // Only the new cycle's two events are archived, so the earlier archive did not survive
            // the successful send.
            assertEquals(List.of("enterForeground", "enterBackground"), names(new EventStore(context).loadEvents()));
        }
    }
}
