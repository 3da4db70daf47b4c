/*
 * Checks that connectivity broadcasts become internetConnection events only while the app is in
 * the foreground. The helper sends the system connectivity action, adding noConnectivity when
 * disconnected. It then idles the main looper so the registered receiver handles the intent before
 * the helper returns.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.daltalix.app.IOLActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private static void broadcast(Context context, boolean connected) throws Exception {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!connected) {
            intent.putExtra("noConnectivity", true);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangesAreLoggedWhileInTheForeground() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IOLSession.initIOLSession(context, "offer", true);
        ActivityController<IOLActivity> activity = Robolectric.buildActivity(IOLActivity.class).setup();
        Tracking.await();

        // Per the expected list, the first connected broadcast logs nothing, the disconnect logs
        // lost and the reconnect logs established.
        broadcast(context, true);
        broadcast(context, false);
        broadcast(context, true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making Wi-Fi the active network changes the interface, so the next connected broadcast
        // logs switchedInterface.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(context, true);
        activity.stop();
        Tracking.await();
        // This disconnect comes after the app has gone to the background, so the expected list
        // holds no second lost.
        broadcast(context, false);
        Tracking.await();

        // Reads the session's queued events and keeps only the connectivity states, in order.
        JSONArray pending = Tracking.field("pendingEvents");
        List<String> states = new ArrayList<>();
        for (int i = 0; i < pending.length(); i++) {
            if (pending.getJSONObject(i).getString("identifier").equals("internetConnection")) {
                states.add(pending.getJSONObject(i).getString("state"));
            }
        }
        assertEquals(List.of("lost", "established", "switchedInterface"), states);
    }
}
