/*
 * Checks that session settings show up in the event request: customer data cut to 255 characters,
 * the debug flag from init, and the client uuids, which hold only installationId until device IDs
 * are enabled. Turning debug mode off also stops log output under the DaltaLix tag.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Logs and sends one event, then waits for the dispatch to end so the next send starts from a
     * quiet session.
     */
    private static JSONObject send(TestServer server) throws Exception {
        IOLSession.logEvent(IOLEventType.ViewAppeared);
        IOLSession.sendLoggedEvents();
        JSONObject request = server.nextEvents();
        Tracking.await();
        return request;
    }

    @Test
    public void settingsReachTheRequestAndTheLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        try (TestServer server = new TestServer()) {
            IOLSession.initIOLSession(context, "offer", true);
            // 300 characters go in; the request is expected to carry only the first 255.
            IOLSession.setCustomerData("d".repeat(300));
            JSONObject request = send(server);
            assertEquals("d".repeat(255), request.getJSONObject("library").getString("customerData"));
            assertTrue(request.getJSONObject("library").getBoolean("debug"));
            assertEquals("{\"installationId\"", request.getJSONObject("client").getJSONObject("uuids").toString().split(":")[0]);
            assertEquals(1, request.getJSONObject("client").getJSONObject("uuids").length());

            IOLSession.setDebugModeEnabled(false);
            IOLSession.setDeviceIDsEnabled(true);
            // Counts the log entries so far; the send below must add none with debug mode off.
            int logged = ShadowLog.getLogsForTag("DaltaLix").size();
            request = send(server);
            assertEquals(logged, ShadowLog.getLogsForTag("DaltaLix").size());
            assertFalse(request.getJSONObject("library").has("debug"));
            assertEquals(IOLSession.getVersion(), request.getJSONObject("library").getString("libVersion"));
            // The expected androidId is a fixed value tied to the ANDROID_ID set at the start of
            // the test.
            assertEquals("900150983cd24fb0d6963f7d28e17f72",
                    request.getJSONObject("client").getJSONObject("uuids").getString("androidId"));
        }
    }
}
