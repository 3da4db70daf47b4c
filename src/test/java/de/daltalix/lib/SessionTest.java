/*
 * Checks IOLSession's argument rules and the config it starts with. A null context, an empty offer
 * and sending before a successful init are refused. A repeat init with the same arguments is
 * accepted and takes its debug flag, while one with a different offer or without "hybrid" is
 * refused.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void initChecksItsArgumentsAndStartsWithTheBundledConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class, () -> IOLSession.initIOLSession(null, "offer", true));
        assertThrows(IllegalArgumentException.class, () -> IOLSession.initIOLSession(app, "", true));
        assertThrows(RuntimeException.class, IOLSession::sendLoggedEvents);

        IOLSession.initIOLSession(app, "offer", "hybrid", null, true);
        IOLSession.initIOLSession(app, "offer", "hybrid", null, false);
        assertFalse(IOLSession.isDebugModeEnabled());
        assertThrows(IllegalArgumentException.class, () -> IOLSession.initIOLSession(app, "other", "hybrid", null, true));
        // Same offer, but the three-argument form lacks "hybrid", so a repeat init must match more
        // than the offer.
        assertThrows(IllegalArgumentException.class, () -> IOLSession.initIOLSession(app, "offer", true));

        // No server answers here, so the session runs on the bundled config.
        Tracking.flush();
        assertEquals("1.0", Tracking.<RemoteConfig>field("config").getConfigVersion());
        assertEquals(true, Tracking.<RemoteConfig>field("config").isEventActive(IOLEventType.GameWon));
    }
}
