/*
 * Checks the session's reaction to each config code carried in the event response header. The
 * helper sets the code on the test server, logs and sends one event, and waits for both the
 * request and the background work. It then returns the version of the session's current config.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCodeTest {

    private static String sendWithCode(TestServer server, String code) throws Exception {
        server.configCode = code;
        IOLSession.logEvent(IOLEventType.ViewAppeared);
        IOLSession.sendLoggedEvents();
        server.nextEvents();
        Tracking.await();
        return Tracking.<RemoteConfig>field("config").getConfigVersion();
    }

    @Test
    public void configCodesFromTheEventServerAreProcessed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (TestServer server = new TestServer()) {
            IOLSession.initIOLSession(context, "offer", true);
            Tracking.flush();
            assertNotNull(server.configRequests.poll());

            // C1 keeps the downloaded config but sets its expiry to the epoch, without a new
            // config request.
            assertEquals("remote-1", sendWithCode(server, "C1"));
            assertEquals(0, ConfigLoader.ConfigExpiry.readExpiryDate(context).getTime());
            assertNull(server.configRequests.poll());

            // C2 falls back to the bundled version 1.0 and removes the cached config file, again
            // without a request.
            assertEquals("1.0", sendWithCode(server, "C2"));
            assertFalse(new File(context.getFilesDir(), "daltalix/config.dat").exists());
            assertNull(server.configRequests.poll());

            server.config = TestServer.config("remote-2", 60, 86400, 50);
            // C3 triggers a fresh config request, and the server's new remote-2 becomes current.
            assertEquals("remote-2", sendWithCode(server, "C3"));
            assertNotNull(server.configRequests.poll());
        }
    }
}
