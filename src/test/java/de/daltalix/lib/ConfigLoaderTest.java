/*
 * Walks fetchConfig through a first download, a cache hit, a 304, a server error and no server,
 * checking the returned version, the configVersion sent in the request and the stored expiry.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /**
     * Adding 500 before dividing rounds to whole seconds, so 9999 ms left counts as 10 s.
     */
    private static long secondsToExpiry(Context context) {
        return (ConfigLoader.ConfigExpiry.readExpiryDate(context).getTime() - System.currentTimeMillis() + 500) / 1000;
    }

    @Test
    public void downloadsAfterExpiryAndFallsBackToCacheThenBundledConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IOLSession.initIOLSession(context, "offer", true);
        Tracking.flush();

        try (TestServer server = new TestServer()) {
            // A download is cached, and its TTL of 5 s is raised to 10 s.
            server.config = TestServer.config("remote-1", 5, 86400, 50);
            assertEquals("remote-1", ConfigLoader.fetchConfig(context).getConfigVersion());
            // The first request reports the bundled version 1.0, since nothing is cached yet.
            assertEquals("1.0", server.configRequests.take().getJSONObject("library").getString("configVersion"));
            assertTrue(new File(context.getFilesDir(), "daltalix/config.dat").exists());
            assertEquals(10, secondsToExpiry(context));

            // Before expiry nothing is downloaded.
            assertEquals("remote-1", ConfigLoader.fetchConfig(context).getConfigVersion());
            assertNull(server.configRequests.poll());

            // 304 keeps the cached config and renews its expiry.
            server.config = TestServer.config("remote-2", 60, 86400, 50);
            server.configStatus = 304;
            // resetExpiry makes the next fetch contact the server although a cached config exists.
            ConfigLoader.ConfigExpiry.resetExpiry(context);
            assertEquals("remote-1", ConfigLoader.fetchConfig(context).getConfigVersion());
            // The request now carries the cached remote-1, and the 304 keeps it although the
            // server holds remote-2. The renewed expiry is 10 s, from the cached TTL of 5 raised
            // to the floor, not from remote-2's 60.
            assertEquals("remote-1", server.configRequests.take().getJSONObject("library").getString("configVersion"));
            assertEquals(10, secondsToExpiry(context));

            // An error status holds the next try back one day.
            server.configStatus = 500;
            ConfigLoader.ConfigExpiry.resetExpiry(context);
            assertEquals("remote-1", ConfigLoader.fetchConfig(context).getConfigVersion());
            // After the 500, fetchConfig still returns the cached remote-1, but the next try is
            // pushed a full 86400 s away.
            assertEquals(86400, secondsToExpiry(context));
        }

        // With no server the cache is used, then the bundled config.
        ConfigLoader.ConfigExpiry.resetExpiry(context);
        // The server is closed once the try block ends, so this fetch fails and the cached
        // remote-1 is used.
        assertEquals("remote-1", ConfigLoader.fetchConfig(context).getConfigVersion());
        RemoteConfig.deleteCache(context);
        assertEquals("1.0", ConfigLoader.fetchConfig(context).getConfigVersion());
        // With only the bundled config left, the expiry reads as the epoch, 0 s.
        assertEquals(0, TimeUnit.MILLISECONDS.toSeconds(ConfigLoader.ConfigExpiry.readExpiryDate(context).getTime()));
    }
}
