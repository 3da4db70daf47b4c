/*
 * Checks that the multi identifier callback runs on the caller's looper, here the main one. The id
 * is JSON with every quote escaped as backslash-quote, starting with the library object.
 * Unescaping it yields the hybrid identifier given at init and the android OS identifier.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiIdentifierTest {

    @Test
    public void deliversTheEscapedJsonOnTheCallersLooper() throws Exception {
        IOLSession.initIOLSession(RuntimeEnvironment.getApplication(), "offer", "hybrid", null, true);
        final Looper[] looper = new Looper[1];
        IOLSession.requestMultiIdentifier(id -> looper[0] = Looper.myLooper());
        String id = Tracking.flush();
        assertSame(Looper.getMainLooper(), looper[0]);

        assertTrue(id, id.startsWith("{\\\"library\\\":{\\\"libVersion\\\":\\\"1.1.5.1\\\""));
        JSONObject json = new JSONObject(id.replace("\\\"", "\""));
        assertEquals("hybrid", json.getJSONObject("library").getString("hybridIdentifier"));
        assertEquals("android", json.getJSONObject("client").getString("osIdentifier"));
    }
}
