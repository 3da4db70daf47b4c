/*
 * Plants the crash lock file before the session starts. It then checks that the first foreground
 * logs a crashed event and keeps the lock, and that stopping the activity deletes the lock.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.daltalix.app.IOLActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void aRunThatEndedInTheForegroundIsReportedAsCrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File lock = new File(context.getFilesDir(), "daltalix/crash.lock");
        // The directory must exist first, or createNewFile throws IOException.
        lock.getParentFile().mkdirs();
        assertTrue(lock.createNewFile());

        IOLSession.initIOLSession(context, "offer", true);
        ActivityController<IOLActivity> activity = Robolectric.buildActivity(IOLActivity.class).setup();
        Tracking.await();
        assertTrue(lock.exists());
        assertTrue(Tracking.field("pendingEvents").toString().contains("\"state\":\"crashed\""));

        activity.stop();
        Tracking.await();
        assertFalse(lock.exists());
    }
}
