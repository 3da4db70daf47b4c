/*
 * Fans each app lifecycle callback (start, pause, resume) out to a fixed array of listeners,
 * calling them in array order with the same context.
 */
package de.daltalix.lib;

import android.content.Context;

final class CompositeListener implements LifecycleListener {

    /**
     * Created once per instance and currently holds only a CrashLockFile; any entry added here
     * receives all three callbacks.
     */
    private final LifecycleListener[] listeners = new LifecycleListener[] { new CrashLockFile() };

    @Override
    public void onAppStart(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onAppStart(context);
        }
    }

    @Override
    public void onAppPause(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onAppPause(context);
        }
    }

    @Override
    public void onAppResume(Context context) {
        for (LifecycleListener listener : listeners) {
            listener.onAppResume(context);
        }
    }
}
