package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * A lock file that exists while the app is in the foreground; found on start, it tells that the
 * last run ended without reaching the background.
 */
final class CrashLockFile implements LifecycleListener {

    @Override
    public void onAppStart(Context context) {
        // Only a lock left over from before this start counts, so this check must come before the
        // file is created again.
        if (lockFile(context).exists()) {
            EventLogger.logEvent(IOLEventTypePrivate.ApplicationCrashed);
        }
    }

    @Override
    public void onAppPause(Context context) {
        // Reaching the background removes the lock, so a run that ends normally leaves no file
        // behind.
        lockFile(context).delete();
    }

    @Override
    public void onAppResume(Context context) {
        try {
            // createNewFile returns false when the file already exists, which is not an error
            // here.
            lockFile(context).createNewFile();
        } catch (IOException e) {
            Logger.logError(e + " when creating crash lock file: " + e.getMessage());
        }
    }

    /**
     * Creates files/daltalix when needed. EventStore keeps its files in the same directory.
     */
    private static File lockFile(Context context) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "crash.lock");
    }
}
