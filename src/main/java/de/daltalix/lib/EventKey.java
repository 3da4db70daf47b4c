package de.daltalix.lib;

/**
 * Event interface
 */
interface EventKey {

    /**
     * Returns unique event identifier, used for logging and config
     */
    String getIdentifier();

    /**
     * Returns event state identifier, used for config
     */
    String getState();
}
