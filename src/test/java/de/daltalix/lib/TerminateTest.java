/*
 * Checks that terminateSession clears events wherever they are held (the saved list, the sending
 * list and the in-memory pending list) and ignores events logged afterwards, until startSession
 * lets logging resume.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminateTest {

    @Test
    public void terminateDropsEventsUntilStartSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IOLSession.initIOLSession(context, "offer", true);
        // Writes into the same stored lists that terminateSession clears, so the asserts can see
        // both of them emptied.
        EventStore store = new EventStore(context);
        store.saveEvents(new JSONArray().put(new Event(IOLEventType.ViewAppeared, null, null).getJson()));
        store.saveSending(new JSONArray().put(new Event(IOLEventType.ViewRefreshed, null, null).getJson()));
        IOLSession.logEvent(IOLEventType.ViewAppeared);

        IOLSession.terminateSession();
        // Logged after terminate, so it must not reach pendingEvents.
        IOLSession.logEvent(IOLEventType.ViewAppeared);
        Tracking.flush();
        assertEquals(0, Tracking.<JSONArray>field("pendingEvents").length());
        assertEquals(0, store.loadEvents().length());
        assertEquals(0, store.loadSending().length());

        IOLSession.startSession();
        IOLSession.logEvent(IOLEventType.ViewAppeared);
        Tracking.flush();
        assertEquals(1, Tracking.<JSONArray>field("pendingEvents").length());
    }
}
