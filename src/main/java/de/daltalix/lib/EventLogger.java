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
        // Null url and custom string mean the event carries neither.
        logEventWithParams(eventType, null, null);
    }

    /**
     * Method to report external events with parameters.
     */
    @SuppressWarnings("deprecation")
    static void logEventWithParams(EventKey eventType, String url, String customString) {
        // check for device.orientation.changed
        if (eventType == IOLEventType.DeviceOrientationChanged) {
            int oritentationType = IOLSession.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
            if (oritentationType == Configuration.ORIENTATION_LANDSCAPE) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Landscape, url, customString);
            } else if (oritentationType == Configuration.ORIENTATION_PORTRAIT) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Portrait, url, customString);
            }
            // ORIENTATION_SQUARE is deprecated
            else if (oritentationType == Configuration.ORIENTATION_SQUARE) {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Square, url, customString);
            } else {
                logOrientationEvent(IOLEventType.DeviceOrientationChanged, IOLEventTypePrivate.DeviceOrientationType.Unknown, url, customString);
            }
        } else {
            IOLSession.getInstance().logEventInternal(new Event(eventType, url, customString));
        }
    }

    /**
     * Helper method to add a deviceOrientationType parameter and log the specified device orientation event.
     */
    static final void logOrientationEvent(IOLEventType eventType, IOLEventTypePrivate.DeviceOrientationType deviceOrientationType,
            String url, String customString) {
        /* Attach orientation to deviceOrientation.changed event */
        if (eventType == IOLEventType.DeviceOrientationChanged) {
            JSONObject params = new JSONObject();

            try {
                // If this put fails the event is still logged, with empty params.
                params.put("orientation", deviceOrientationType.getState());
            } catch (JSONException e) {
                Logger.logError(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
            } catch (Exception e) {
                Logger.logError(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
            }

            IOLSession.getInstance().logEventInternal(new Event(eventType, url, customString, params));
        }
    }
}
