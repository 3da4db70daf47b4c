/*
 * Holds one event, stamped with the whole second in which the object was built, and turns it into
 * fresh JSON on each getJson call, which toString reuses. Category, comment and parameter are
 * optional, and putOpt leaves out any of them that is null.
 */
package de.daltalix.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged event: its type, the app's category and comment, an optional parameter and its
 * creation time.
 */
final class Event {

    private final EventKey type;
    private final String category;
    private final String comment;
    private final JSONObject parameter;
    /**
     * Creation time in seconds since the epoch, read by EventAgeFilter.
     */
    private final long timestamp = System.currentTimeMillis() / 1000;

    Event(EventKey type, String category, String comment) {
        this(type, category, comment, null);
    }

    Event(EventKey type, String category, String comment, JSONObject parameter) {
        this.type = type;
        this.category = category;
        this.comment = comment;
        this.parameter = parameter;
    }

    EventKey getType() {
        return type;
    }

    JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", type.getIdentifier());
            json.put("state", type.getState());
            json.putOpt("category", category);
            json.putOpt("comment", comment);
            json.putOpt("parameter", parameter);
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            Logger.logError(e + " when creating event json: " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }
}
