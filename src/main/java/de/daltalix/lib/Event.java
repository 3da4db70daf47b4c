package de.daltalix.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged event: its type, the app's category and comment, an optional parameter and its
 * creation time.
 */
final class Event {

    private final EventKey owner;
    private final String category;
    private final String comment;
    private final JSONObject parameter;
    /**
     * Creation time in seconds since the epoch, read by EventAgeFilter.
     */
    private final long timestamp = System.currentTimeMillis() / 1000;

    Event(EventKey owner, String category, String comment) {
        this(owner, category, comment, null);
    }

    Event(EventKey owner, String category, String comment, JSONObject parameter) {
        this.owner = owner;
        this.category = category;
        this.comment = comment;
        this.parameter = parameter;
    }

    EventKey getOwner() {
        return owner;
    }

    JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", owner.getIdentifier());
            json.put("state", owner.getState());
            // putOpt leaves the key out when the value is null.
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
