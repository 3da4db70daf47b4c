/*
 * Checks that events queue until the config's maxBulkEvents of 3 is reached and are then sent
 * without sendLoggedEvents. It also checks how category, comment and parameters appear in the sent
 * JSON.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogEventTest {

    @Test
    public void queuesActiveEventsAndSendsAtMaxBulkEvents() throws Exception {
        try (TestServer server = new TestServer()) {
            server.config = TestServer.config("remote-1", 60, 86400, 3);
            IOLSession.initIOLSession(RuntimeEnvironment.getApplication(), "offer", true);
            // The 300-character category must arrive cut to 255 characters.
            IOLSession.logEvent(IOLEventType.ViewAppeared, "c".repeat(300), "front");
            // GameWon is not among the three sent events, so it counts neither toward the batch
            // nor in it under this config.
            IOLSession.logEvent(IOLEventType.GameWon);
            IOLSession.logEvent(IOLEventType.DeviceOrientationChanged, null, null, IOLEventType.IOLPaid.Yes);
            IOLSession.logEvent(IOLEventType.ViewRefreshed, null, null, IOLEventType.IOLAd.No, IOLEventType.IOLPaid.No);

            // The third active event reaches maxBulkEvents, so they go without sendLoggedEvents.
            JSONArray events = server.nextEvents().getJSONArray("events");
            assertEquals(3, events.length());
            assertEquals("view", events.getJSONObject(0).getString("identifier"));
            assertEquals("c".repeat(255), events.getJSONObject(0).getString("category"));
            assertEquals("front", events.getJSONObject(0).getString("comment"));
            // The second sent event is the orientation change, whose parameter carries Portrait's
            // state code under orientation.
            assertEquals(IOLEventTypePrivate.DeviceOrientationType.Portrait.getState(),
                    events.getJSONObject(1).getJSONObject("parameter").getInt("orientation"));
            assertEquals("refreshed", events.getJSONObject(2).getString("state"));
            // Null category and comment leave their keys out of the event JSON.
            assertFalse(events.getJSONObject(2).has("category"));
        }
    }
}
