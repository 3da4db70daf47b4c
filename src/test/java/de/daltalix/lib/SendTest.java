/*
 * Drives one session against a TestServer through three sends. First, an event older than the
 * config's cache is dropped and counted in the stats. Next, the event from a send answered with
 * 500 is kept. Last, that kept event goes out once a network connection is back. Tracking.await
 * after each send waits for the dispatch to finish, so each step starts with no send running.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void sendsTheRequestDropsOldEventsAndKeepsUnsentOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (TestServer server = new TestServer()) {
            // The arguments are version, ttl in seconds, cache in seconds and max bulk events; the
            // one-second cache is what lets the sleep below age the first event out.
            server.config = TestServer.config("remote-1", 60, 1, 50);
            IOLSession.initIOLSession(context, "offer", true);
            IOLSession.logEvent(IOLEventType.ViewAppeared);
            Tracking.flush();
            // Older than the config's cache of one second when sent.
            Thread.sleep(2100);
            IOLSession.logEvent(IOLEventType.ViewRefreshed);
            IOLSession.sendLoggedEvents();

            JSONObject request = server.nextEvents();
            // The key is the assertion message, so a failure names the missing top-level field.
            for (String key : new String[] {"application", "client", "library", "stats", "events", "protocolVersion"}) {
                assertTrue(key, request.has(key));
            }
            assertEquals("offer", request.getJSONObject("library").getString("offerIdentifier"));
            JSONArray events = request.getJSONArray("events");
            assertEquals(1, events.length());
            assertEquals("refreshed", events.getJSONObject(0).getString("state"));
            // The one ViewAppeared logged before the sleep is counted here, while only
            // ViewRefreshed is sent.
            assertEquals(1, request.getJSONObject("stats").getLong("overallDroppedEvents"));
            Tracking.await();

            // A failed send keeps the events for the next one; a config with a day's cache keeps
            // them from being dropped meanwhile.
            server.config = TestServer.config("remote-1", 60, 86400, 50);
            ConfigLoader.ConfigExpiry.resetExpiry(context);
            IOLSession.startSession();
            server.eventStatus = 500;
            IOLSession.logEvent(IOLEventType.ViewAppeared, "again", null);
            IOLSession.sendLoggedEvents();
            // Takes the failed request off the queue, so the poll further down sees only requests
            // made without a connection.
            server.nextEvents();
            Tracking.await();

            // Without a connection nothing is sent.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the same connection can be restored after the offline check.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            server.eventStatus = 200;
            IOLSession.sendLoggedEvents();
            Tracking.await();
            assertNull(server.eventRequests.poll());

            shadowOf(connectivity).setActiveNetworkInfo(network);
            IOLSession.sendLoggedEvents();
            events = server.nextEvents().getJSONArray("events");
            assertEquals(1, events.length());
            assertEquals("again", events.getJSONObject(0).getString("category"));
        }
    }
}
