package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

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

    private static JSONArray event(String state, String comment) throws Exception {
        return new JSONArray().put(new JSONObject().put("identifier", "application").put("state", state).put("comment", comment)
                .put("timestamp", System.currentTimeMillis() / 1000));
    }

    private static List<String> names(JSONArray events) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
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

        try (TestServer server = new TestServer()) {
            IOLSession.initIOLSession(context, "offer", true);
            ActivityController<IOLActivity> activity = Robolectric.buildActivity(IOLActivity.class).setup();
            Robolectric.buildActivity(IOLActivity.class).setup().stop();
            activity.stop();
            List<String> sent = new ArrayList<>();
            while (!sent.contains("enterBackground")) {
                sent.addAll(names(server.nextEvents().getJSONArray("events")));
            }
            // The archive may go before the stalled events are merged, so the order is not checked.
            sent.sort(null);
            assertEquals(List.of("enterBackground", "enterBackground:archived", "enterForeground", "start", "start:stalled"), sent);
            Tracking.await();

            // With no connection the events of the background are archived and read back.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Robolectric.buildActivity(IOLActivity.class).setup().stop();
            Tracking.await();
            assertEquals(List.of("enterForeground", "enterBackground"), names(new EventStore(context).loadEvents()));
        }
    }
}
