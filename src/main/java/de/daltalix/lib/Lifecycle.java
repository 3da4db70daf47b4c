package de.daltalix.lib;

import android.content.Context;

/**
 * A component that runs while the app is in the foreground.
 */
interface Lifecycle {

    void start(Context context);

    /**
     * Undoes what start did. ActionReceiver requires a start before each stop.
     */
    void stop(Context context);
}
