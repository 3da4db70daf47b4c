package de.daltalix.lib;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventAgeFilter {

    /**
     * Returns a new array of the events created no more than maxAgeSeconds ago.
     */
    static JSONArray filterByAge(JSONArray events, int maxAgeSeconds) {
        // The cutoff is inclusive: with maxAgeSeconds 60 and now at 1000, an event stamped 940 is
        // kept.
        long oldest = System.currentTimeMillis() / 1000 - maxAgeSeconds;
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Entries that are not objects are dropped. A missing timestamp reads as 0, so that
            // entry is dropped for any positive cutoff.
            if (event != null && event.optLong("timestamp") >= oldest) {
                result.put(event);
            }
        }
        return result;
    }
}
