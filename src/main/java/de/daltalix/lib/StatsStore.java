/*
 * Keeps a persistent count of dropped events as a small JSON object in a file under daltalix in
 * the app's files dir. loadStats reads the file into a new instance. Each addDroppedEvents call
 * updates the in-memory object and rewrites the whole file at once.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class StatsStore {

    private final JSONObject stats;
    private final Context context;

    private StatsStore(Context context, JSONObject stats) {
        this.context = context;
        this.stats = stats;
    }

    long getDroppedEvents() {
        // A fresh store without the key reports 0.
        return stats.optLong("overallDroppedEvents", 0L);
    }

    void addDroppedEvents(long events) {
        Logger.printDebug("DaltaLix", "Add " + events + " dropped events");
        // Example: a stored 3 plus 2 gives 5, which is written back immediately.
        long newDropped = getDroppedEvents() + events;
        try {
            stats.put("overallDroppedEvents", newDropped);
        } catch (JSONException e) {
            Logger.logError(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        } catch (Exception e) {
            Logger.logError(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        }
        // Writes even when the put failed, in which case the file keeps the previous total.
        saveStats(context, stats);
    }

    private static void saveStats(Context context, JSONObject stats) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (!dir.exists()) {
            // The directory is created here because loadStats only reads and never creates it.
            dir.mkdirs();
        }
        File file = new File(dir, "9373037302820");
        try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
            output.write(stats.toString());
        } catch (IOException e) {
            Logger.logError(e + " when writing iol stats: " + e.getMessage());
        } catch (Exception e) {
            Logger.logError(e + " when writing iol stats: " + e.getMessage());
        }
    }

    static StatsStore loadStats(Context context) {
        File inputStoreDir = new File(context.getFilesDir(), "daltalix");
        File inputStoreFile = new File(inputStoreDir, "9373037302820");
        FileInputStream fis = null;
        try {
            // A missing file is expected on a fresh install and is not logged.
            fis = new FileInputStream(inputStoreFile);
            // Reads the whole file as one string; an empty file throws NoSuchElementException and
            // a non-object top level throws ClassCastException, and both are caught below, leading
            // to a fresh count.
            String statsString = new Scanner(fis).useDelimiter("\\A").next();
            JSONObject stats = (JSONObject) new JSONTokener(statsString).nextValue();
            return new StatsStore(context, stats);
        } catch (FileNotFoundException e) {
        } catch (JSONException e) {
            Logger.logError(e + " when reading iol stats: " + e.getMessage());
        } catch (Exception e) {
            Logger.logError(e + " when reading iol stats: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logError(e + " while closing IOLStats inputstream");
                }
            }
        }

        // If counters file does not exist or an error occurs, just start
        // counting a fresh again
        return new StatsStore(context, new JSONObject());
    }
}
