/*
 * Builds one request from the application, client, library and stats info plus the given events,
 * posts it and reports the outcome to the session. A 2xx status calls onDispatchFinished. Any
 * other status, or an exception anywhere from building to reading the response, calls
 * restoreCachedEvents. The connection is disconnected in finally whenever it was opened.
 */
package de.daltalix.lib;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a batch of events to the event server on the dispatch thread.
 */
final class EventDispatcher implements Runnable {

    private static final String EVENT_URL = "https://events.analytics.example/tx.php";

    private final Context context;
    private final JSONArray events;

    EventDispatcher(Context context, JSONArray events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            JSONObject json = new RequestBuilder(context).addApplicationInfo().addClientInfo().addLibraryInfo().addStatsInfo()
                    .addEvents(events).build();
            Logger.logInfo("Sending " + events.length() + " events... (" + EVENT_URL + ")");
            conn = ConfigLoader.post(EVENT_URL, json);
            int statusCode = conn.getResponseCode();

            // The header is checked even on a failed status. Each enum constant whose code equals
            // it goes to processConfigCode, and a missing header matches none because equals is
            // called on the constant's code.
            String configCode = conn.getHeaderField("IOLConfigCode");
            for (IOLConfigCode code : IOLConfigCode.values()) {
                if (code.code.equals(configCode)) {
                    IOLSession.getInstance().processConfigCode(code);
                }
            }

            if (statusCode >= 200 && statusCode < 300) {
                Logger.logInfo("Sending events successful.");
                IOLSession.getInstance().onDispatchFinished();
            } else {
                Logger.logError("Sending events failed. The events will be sent again later.");
                IOLSession.getInstance().restoreCachedEvents();
            }
        } catch (Exception e) {
            Logger.logError(e + " while sending events: " + e.getMessage());
            IOLSession.getInstance().restoreCachedEvents();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
