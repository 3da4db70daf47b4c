/*
 * Registers this receiver with the given Context for the one action its subclass names when
 * started, and unregisters it when stopped, logging each change.
 */
package de.daltalix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver that is registered for its action while started.
 */
abstract class ActionReceiver extends BroadcastReceiver implements Lifecycle {

    abstract String getFilterAction();

    @Override
    public void start(Context context) {
        context.registerReceiver(this, new IntentFilter(getFilterAction()));
        Logger.logReceiverRegistration(this, true);
    }

    @Override
    public void stop(Context context) {
        // Each stop must follow a start on the same Context, since Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        context.unregisterReceiver(this);
        Logger.logReceiverRegistration(this, false);
    }
}
