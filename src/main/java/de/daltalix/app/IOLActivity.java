/*
 * Base activity that reports each start and stop to IOLSession, which counts them to track
 * foreground and background.
 */
package de.daltalix.app;

import android.app.Activity;

import de.daltalix.lib.IOLSession;

public class IOLActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        IOLSession.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IOLSession.onActivityStop();
    }
}
