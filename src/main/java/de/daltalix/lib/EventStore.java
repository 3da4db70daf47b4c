package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONArray;

/**
 * Keeps the archived pending events and the batch being dispatched in files under files/daltalix.
 */
final class EventStore {

    private final File events;
    private final File sending;

    EventStore(Context context) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        events = new File(dir, "events.json");
        sending = new File(dir, "sending.json");
    }

    void saveEvents(JSONArray pending) {
        write(events, pending);
    }

    /**
     * Returns the archived events, an empty array when there are none.
     */
    JSONArray loadEvents() {
        return read(events);
    }

    /**
     * Overwrites any batch saved before.
     */
    void saveSending(JSONArray batch) {
        write(sending, batch);
    }

    JSONArray loadSending() {
        return read(sending);
    }

    /**
     * The file's existence marks an unfinished dispatch, even when its content cannot be parsed.
     */
    boolean hasSending() {
        return sending.exists();
    }

    void clearSending() {
        sending.delete();
    }

    /**
     * Deletes every stored unsent event: the batch being dispatched and the archive.
     */
    void discardSending() {
        sending.delete();
        events.delete();
    }

    /**
     * FileWriter empties the file on open, so a failure partway through leaves partial content,
     * which read turns into an empty array.
     */
    private static void write(File file, JSONArray array) {
        try (FileWriter output = new FileWriter(file)) {
            output.write(array.toString());
        } catch (IOException e) {
            Logger.logError(e + " when writing " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * A missing file and an unparseable file both give an empty array.
     */
    private static JSONArray read(File file) {
        if (file.exists()) {
            try (Scanner scanner = new Scanner(file)) {
                // The \A delimiter makes next() return the whole file. An empty file makes next()
                // throw, which also ends in an empty array.
                return new JSONArray(scanner.useDelimiter("\\A").next());
            } catch (Exception e) {
                Logger.logError(e + " when reading " + file.getName() + ": " + e.getMessage());
            }
        }
        return new JSONArray();
    }
}
