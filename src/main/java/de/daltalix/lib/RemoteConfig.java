/*
 * Wraps the server's JSON config, exposing its version, cache duration, bulk size, TTL and which
 * event states are active. It loads from three sources: the cached daltalix/config.dat file, a raw
 * resource bundled with the app, and any stream such as a download. All parsing goes through
 * fromStream, which reads the whole stream as one string before building the object. Missing
 * fields fall back to built-in defaults rather than failing.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Utility class for parsing the remote config 
 */
final class RemoteConfig {

    private final JSONObject rawConfig;
    private final JSONObject activeEvents;
    private final String configVersion;
    private final int cacheSeconds;
    private final int maxBulkEvents;
    private final String formatVersion;
    private final Long configTtl;

    /**
     * Creates a config object from a given json object
     */
    private RemoteConfig(JSONObject json) {
        rawConfig = json;

        // Defaults used when the configuration section is missing or unreadable: version 1.0,
        // cache 86400, bulk 50.
        String version = "1.0";
        int cache = 86400;
        int maxBulk = 50;
        JSONObject active = null;
        formatVersion = rawConfig.optString("formatVersion", "1.0.0");
        configTtl = rawConfig.optLong("configTtl", 86400L);

        try {
            // A missing configuration section throws here, so all the defaults stand and
            // activeEvents stays null, which makes isEventActive reject every event.
            JSONObject conf = rawConfig.getJSONObject("configuration");

            // With the debug override set, every config gets a new random version
            if (DebugSettings.configOverride == null) {
                version = conf.optString("configVersion", "1.0");
            } else {
                version = UUID.randomUUID().toString();
            }

            cache = conf.optInt("cache", 86400);

            maxBulk = conf.optInt("maxBulkEvents", 50);

            active = conf.optJSONObject("activeEvents");
            // A configuration without activeEvents gets an empty object, so events are rejected
            // without the missing-config error log.
            if (active == null) {
                active = new JSONObject();
            }
        } catch (Exception e) {
            Logger.logError(e + " while parsing config file: " + e.getMessage());
        }
        configVersion = version;
        cacheSeconds = cache;
        maxBulkEvents = maxBulk;
        activeEvents = active;
    }

    /**
     * Never throws: any failure reading or parsing the cache, including a missing file, falls back
     * to the bundled default.
     */
    static RemoteConfig loadConfig(Context context) {
        try {
            return loadCached(context);
        } catch (Exception e) {
        }
        return loadDefaultConfig(context);
    }

    static RemoteConfig loadDefaultConfig(Context context) {
        try {
            // getIdentifier yields 0 when the resource is absent, and opening resource 0 throws,
            // which lands in the catch below.
            int resId = getConfigResourceId(context);
            InputStream inputStream = context.getResources().openRawResource(resId);
            return fromStream(inputStream, true);
        } catch (Exception e) {
            Logger.logError("The DaltaLix default config file could not be found! Please make sure you included the DaltaLix Library correctly (see Integration Guide)!");
        }
        // Create empty config
        return new RemoteConfig(new JSONObject());
    }

    static RemoteConfig fromStream(InputStream is, boolean closeStream) throws JSONException, NoSuchElementException, IOException {
        JSONObject jsonConfig;
        try {
            // The \\A delimiter makes next() return the whole stream as one token; an empty stream
            // throws NoSuchElementException and a top-level JSON array fails the cast.
            String config = new Scanner(is).useDelimiter("\\A").next();
            jsonConfig = (JSONObject) new JSONTokener(config).nextValue();
        } finally {
            // Closed also when parsing throws.
            if (closeStream) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.logDebug(e + " while closing inputstream in fromInputStream");
                }
            }
        }
        return new RemoteConfig(jsonConfig);
    }

    void saveToCache(Context context) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Stores the raw JSON as received, so a later loadCached rebuilds the same config,
        // including its configTtl.
        try (BufferedWriter output = new BufferedWriter(new FileWriter(new File(dir, "config.dat")))) {
            output.write(rawConfig.toString());
        } catch (Exception e) {
            Logger.logError(e + " while writing config file: " + e.getMessage());
        }
    }

    static void deleteCache(Context context) {
        File dir = new File(context.getFilesDir(), "daltalix");
        if (dir.exists()) {
            File f = new File(dir, "config.dat");
            if (f.exists()) {
                f.delete();
            }
        }
    }

    static RemoteConfig loadCached(Context context) throws IOException, JSONException, NoSuchElementException {
        File dir = new File(context.getFilesDir(), "daltalix");
        File file = new File(dir, "config.dat");
        // A missing cache file throws FileNotFoundException here, which ConfigLoader treats as
        // having no cache.
        FileInputStream fis = new FileInputStream(file);
        return fromStream(fis, true);
    }

    /**
     * Returns the raw config resource id if it exists, 0 otherwise
     */
    private static int getConfigResourceId(Context context) {
        return context.getResources().getIdentifier(context.getPackageName() + ":raw/daltalix_lib_config", null, null);
    }

    static boolean hasBundledConfig(Context context) {
        return getConfigResourceId(context) != 0;
    }

    boolean isEventActive(EventKey event) {
        if (activeEvents != null) {
            JSONArray states;

            try {
                // getJSONArray throws when the identifier is absent or not an array, and that case
                // counts as inactive.
                states = activeEvents.getJSONArray(event.getIdentifier());
                if (states != null) {
                    for (int i = 0; i < states.length(); i++) {
                        // Example: with activeEvents {"A": ["b", "c"]}, an event whose identifier
                        // is A and whose state is c is active, while state d is not.
                        if (states.getString(i).equals(event.getState())) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                return false;
            }
        } else {
            Logger.logError("The DaltaLix default config file could not be found! Please make sure you included the DaltaLix Library correctly (see Integration Guide)!");
        }
        return false;
    }

    int getCacheSeconds() {
        return cacheSeconds;
    }

    int getMaxBulkEvents() {
        return maxBulkEvents;
    }

    String getConfigVersion() {
        return configVersion;
    }

    Long getConfigTtl() {
        return configTtl;
    }

    @Override
    public String toString() {
        return rawConfig.toString();
    }

}
