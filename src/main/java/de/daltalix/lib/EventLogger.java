/*
 * Turns an event key plus optional category and comment into an Event and hands it to the
 * session's logEventInternal. Orientation-change events are handled separately: the current
 * orientation is read from the application context's configuration and attached as an orientation
 * parameter.
 */
package de.daltalix.lib;

import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class for reporting events from external code
 * 
 */
final class EventLogger {

    /**
     * Reports an external event
     */
    static void logEvent(EventKey eventType) {
        // Null category and comment mean the event carries neither.
        logEventWithParams(eventType, null, null);
    }

    /**
     * Method to report external events with parameters.
     */
    @SuppressWarnings("deprecation")
    static void logEventWithParams(EventKey eventType, String category, String comment) {
        // check for device.orientation.changed
        if (eventType == IOLEventType.DeviceOrientationChanged) {
            // The orientation reported is the one at the moment of the call, read from resources
            // rather than passed in by the caller.
            int orientationType = IOLSession.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
            if (orientationType == Configuration.ORIENTATION_LANDSCAPE) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Landscape, category, comment);
            } else if (orientationType == Configuration.ORIENTATION_PORTRAIT) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Portrait, category, comment);
            }
            // ORIENTATION_SQUARE is deprecated
            else if (orientationType == Configuration.ORIENTATION_SQUARE) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Square, category, comment);
            } else {
                // Any remaining value, including ORIENTATION_UNDEFINED, is logged with the Unknown
                // state.
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Unknown, category, comment);
            }
        } else {
            // Every other event type is wrapped without parameters.
            IOLSession.getInstance().logEventInternal(new Event(eventType, category, comment));
        }
    }

    /**
     * Helper method to add a deviceOrientationType parameter and log the specified device orientation event.
     */
    static final void logOrientationEvent(IOLEventType eventType, IOLEventTypePrivate.DeviceOrientationType deviceOrientationType,
            String category, String comment) {
        /* Attach orientation to deviceOrientation.changed event */
        if (eventType == IOLEventType.DeviceOrientationChanged) {
            // Only DeviceOrientationChanged is logged here; any other type passed in is dropped
            // without a log entry.
            JSONObject params = new JSONObject();

            try {
                // The value is the orientation type's state string; if this put fails, the event
                // is still logged with an empty params object.
                params.put("orientation", deviceOrientationType.getState());
            } catch (JSONException e) {
                Logger.logError(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
            } catch (Exception e) {
                Logger.logError(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
            }

            IOLSession.getInstance().logEventInternal(new Event(eventType, category, comment, params));
        }
    }
}
