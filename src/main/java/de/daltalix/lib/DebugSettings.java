package de.daltalix.lib;

/**
 * Switches for testing and debugging, held as static state for the whole process.
 */
final class DebugSettings {

    /**
     * When set, RemoteConfig gives every loaded config a new random version.
     */
    static String configOverride = null;
}
