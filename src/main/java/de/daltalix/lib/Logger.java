package de.daltalix.lib;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * All output is for debugging. Nothing reaches logcat unless IOLSession reports that debug mode is
 * on.
 */
final class Logger {

    private static final String TAG = "DaltaLix";
    /**
     * Remembers every permission warning text so each is logged once per process.
     */
    private static Set<String> loggedWarnings = new HashSet<String>();

    /**
     * All output goes through printX, which stays silent unless debug mode is on.
     */
    static void logError(String message) {
        printError(TAG, message);
    }

    static void logWarning(String message) {
        printWarning(TAG, message);
    }

    static void logDebug(String message) {
        printDebug(TAG, message);
    }

    static void logInfo(String message) {
        printInfo(TAG, message);
    }

    static void logVerbose(String message) {
        printVerbose(TAG, message);
    }

    /*
     * Log helper to manually set a tag
     */

    static void printError(String tag, String message) {
        // Checked on every call, so switching debug mode takes effect at once. Callers still build
        // their message strings either way.
        if (IOLSession.isDebugModeEnabled()) {
            Log.e(tag, message);
        }
    }

    static void printWarning(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.w(tag, message);
        }
    }

    static void printDebug(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.d(tag, message);
        }
    }

    static void printInfo(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.i(tag, message);
        }
    }

    static void printVerbose(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.v(tag, message);
        }
    }

    /**
     * Logs a warning, that a specific permission is needed for a specific problem
     */
    static void logPermissionNeeded(String permission, String neededFor) {
        // The formatted text is the dedup key, so different neededFor texts log separately.
        String warning = String.format("Permission '%s' is needed to %s", permission, neededFor);
        if (!loggedWarnings.contains(warning)) {
            loggedWarnings.add(warning);
            Logger.logWarning(warning);
        }
    }

    /**
     * Logs, that an Event has been added to the queue
     */
    static void logEventLogged(Event event) {
        // The argument is formatted before the debug check, so Event.toString builds the JSON even
        // when debug mode is off.
        Logger.logInfo(String.format("Event logged: %s", event));
    }

    /**
     * Logs, that an Event has not been added to the queue, because it is disabled.
     */
    static void logEventDisabled(Event event) {
        // Uses the type's identifier and state, the same pair RemoteConfig.isEventActive checks.
        Logger.logInfo(String.format("%s.%s not logged because it is disabled.", event.getType().getIdentifier(), event.getType().getState()));
    }

    /**
     * Logs if a broadcast receiver have benn registered or unregistered.
     */
    static void logReceiverRegistration(Lifecycle receiver, boolean registered) {
        // Any Lifecycle is accepted. Only its simple class name is logged.
        if (registered) {
            Logger.logDebug(String.format("BroadcastReceiver (%s) has been registerd.", receiver.getClass().getSimpleName()));
        } else {
            Logger.logDebug(String.format("BroadcastReceiver (%s) has been unregisterd.", receiver.getClass().getSimpleName()));
        }
    }
}
