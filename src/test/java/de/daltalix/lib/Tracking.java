package de.daltalix.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

/**
 * Waits for the library's threads through its own calls, and reads the session's state.
 */
public final class Tracking {

    /**
     * Returns the multi identifier once the tracking thread has run every task posted before.
     */
    public static String flush() throws InterruptedException {
        // An array, because the lambda can't assign a local variable.
        final String[] result = new String[1];
        IOLSession.requestMultiIdentifier(id -> result[0] = id);
        // Gives up after about 2000 × 10 ms = 20 s and then returns null without failing.
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            // The callback may arrive on the main looper, which Robolectric runs only when idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    /**
     * Waits until no dispatch runs and the tracking thread has nothing left to do.
     */
    public static void await() throws Exception {
        flush();
        // A non-null dispatchThread means a send is running; gives up after about 1000 × 20 ms =
        // 20 s.
        for (int i = 0; i < 1000 && field("dispatchThread") != null; i++) {
            Thread.sleep(20);
            flush();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        Field field = IOLSession.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads a private field of the current session; the name must match the field in
        // IOLSession.
        return (T) field.get(IOLSession.getInstance());
    }
}
