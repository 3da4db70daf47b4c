package de.daltalix.lib;

import android.content.Context;

/**
 * The library's components that collect device information while the app is in the foreground.
 */
final class ComponentSet implements Lifecycle {

    /**
     * The components are created once with the set, so each start and stop reaches the same
     * instances.
     */
    private final Lifecycle[] components = new Lifecycle[] { new ConnectivityReceiver() };

    @Override
    public void start(Context context) {
        for (Lifecycle component : components) {
            component.start(context);
        }
    }

    @Override
    public void stop(Context context) {
        // Stops run in start order. Each stop must match an earlier start, as ActionReceiver
        // requires.
        for (Lifecycle component : components) {
            component.stop(context);
        }
    }
}
