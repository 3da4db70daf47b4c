package de.daltalix.lib;

/**
 * The switch for sending the device id; set before the session exists, so it logs nothing.
 */
final class DeviceIdLogging {

    private static volatile boolean enabled = false;

    static void setEnabled(boolean enabled) {
        DeviceIdLogging.enabled = enabled;
    }

    /**
     * Read each time a DeviceInfo is built, so a change applies to later requests only.
     */
    static boolean getEnabled() {
        return enabled;
    }
}
