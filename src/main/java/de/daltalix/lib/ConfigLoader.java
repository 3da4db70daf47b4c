/*
 * Decides which remote config the library runs with: a freshly downloaded one when the stored
 * expiry date has passed, otherwise the cached file, and the bundled default as a last resort.
 * fetchConfig reads the expiry through ConfigExpiry, POSTs a request built by RequestBuilder,
 * caches a successful answer via RemoteConfig and stores a new expiry whose length depends on the
 * server's status. ConfigExpiry keeps that date as a serialized Date in daltalix/config.ttl under
 * the app's files dir, and its read and save methods are serialized on the ConfigExpiry class.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoader {

    /**
     * Never returns null: each failed stage leaves config null and hands over to the next source,
     * ending in loadDefaultConfig, which itself falls back to an empty config.
     */
    static RemoteConfig fetchConfig(Context context) {
        RemoteConfig config = null;

        Date now = new Date();
        // A missing or unreadable expiry file yields the epoch, so a first run always takes the
        // download branch.
        Date expiry = ConfigExpiry.readExpiryDate(context);

        if (now.after(expiry)) {
            Logger.logDebug("Cached config has expired on " + expiry);

            HttpURLConnection conn = null;
            JSONObject json;
            try {
                // The request carries application, client and library sections but no stats or
                // events; if building fails the expiry is left untouched, so the next call tries
                // again.
                json = new RequestBuilder(context).addApplicationInfo().addClientInfo().addLibraryInfo().build();
            } catch (Exception e) {
                Logger.logError(e + " while building config file request: " + e.getMessage());
                // Returns straight away with the cached or default config, skipping the fallback
                // chain below.
                return RemoteConfig.loadConfig(context);
            }

            try {
                Logger.logInfo("Downloading current IOLib config file... (https://config.analytics.example/appcfg.php)");
                conn = post("https://config.analytics.example/appcfg.php", json);
                final int statusCode = conn.getResponseCode();

                if (statusCode >= 200 && statusCode < 300) {
                    // The whole body is read and parsed before caching, so a malformed answer
                    // throws here and nothing is written to config.dat.
                    config = RemoteConfig.fromStream(conn.getInputStream(), true);
                    // Save config to cache
                    config.saveToCache(context);
                    Logger.logInfo("Download successfull. New config file has been cached.");
                    // The expiry uses the TTL from the new config, clamped by computeExpiry; for
                    // example, a configTtl of 3600 makes the next download due one hour from now.
                    Date newExpiry = ConfigExpiry.computeExpiry(context, config.getConfigTtl());
                    Logger.logDebug("New config file will be valid until " + newExpiry);

                } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Logger.logInfo("Cached config is up to date.");
                    // A 304 keeps the existing file; only its expiry is pushed forward, using that
                    // config's own TTL.
                    config = RemoteConfig.loadConfig(context);
                    Date newExpiry = ConfigExpiry.computeExpiry(context, config.getConfigTtl());
                    Logger.logDebug("Updating config expiration date. Current config file will be valid until " + newExpiry);
                } else {
                    // Any other status backs off for the maximum TTL of 86400 seconds, one day,
                    // and leaves config null so the cache is tried below.
                    Date newExpiry = ConfigExpiry.computeExpiry(context, ConfigExpiry.MAX_CONFIG_TTL);
                    Logger.logError("Error fetching current config file. Will try again, but not before " + newExpiry);
                }
            } catch (MalformedURLException e) {
                // Exceptions leave the stored expiry as it was, so unlike a non-2xx status they
                // lead to a new download attempt on the next call.
                Logger.logError(e + " when creating url for sending events:" + e.getMessage());
            } catch (IOException e) {
                Logger.logError(e + " while downloading config file: " + e.getMessage());
            } catch (JSONException e) {
                Logger.logError(e + " while parsing config file from server: " + e.getMessage());
            } catch (NoSuchElementException e) {
                Logger.logError(e + " while parsing config file from server: " + e.getMessage());
            } catch (Exception e) {
                Logger.logError(e + " while fetching/parsing config file from server: " + e.getMessage());
            } finally {
                // The connection returned by post is still open and is released here on every
                // path.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (config == null) {
                Logger.logWarning("Download failed! Trying cached config file.");
            }
        } else {
            Logger.logDebug("Cached config is still valid (until " + expiry + ")");
        }


        if (config == null) {
            // If new config could not be determined try to use cached one
            try {
                // A FileNotFoundException from a missing config.dat is expected and silently
                // skipped; other read or parse errors are logged.
                config = RemoteConfig.loadCached(context);
                Logger.logInfo("Found cached config file - using it.");
            } catch (FileNotFoundException e) {
                // Suppress exception, just means there is no cached config available
            } catch (Exception e) {
                Logger.logError(e + " while reading config file from cache: " + e.getMessage());
            }
        }

        if (config == null) {
            Logger.logWarning("No cached config file found. Using default config from resources.");
            // If now config is available use default one
            config = RemoteConfig.loadDefaultConfig(context);
        }
        return config;

    }

    /**
     * POSTs the json to the address and logs the answer's status and IOLError header.
     */
    static HttpURLConnection post(String address, JSONObject json) throws IOException {
        // The caller owns the returned connection and must disconnect it; setDoOutput makes
        // HttpURLConnection send the body as a POST.
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setDoOutput(true);

        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        conn.setRequestProperty("Content-type", "application/json");

        String jsonString = json.toString();
        Logger.logVerbose("JSON payload: " + jsonString);

        OutputStream os = conn.getOutputStream();
        // The body is UTF-8 JSON, matching the Content-type header set above.
        os.write(jsonString.getBytes("UTF-8"));
        os.flush();
        os.close();
        // getResponseCode completes the exchange, so status and headers are available here and the
        // caller reads the body from this same connection.
        Logger.logDebug("HTTP status code: " + conn.getResponseCode());
        // An error text from the server arrives in the custom IOLError header and is only logged;
        // it does not change the status the caller sees.
        String errorMessage = conn.getHeaderField("IOLError");
        if (errorMessage != null) {
            Logger.logError(errorMessage);
        }
        return conn;
    }

    static class ConfigExpiry {

        /**
         * Reads date from storage, when the current config expires
         */
        static synchronized Date readExpiryDate(Context context) {
            // The epoch is the default result, meaning already expired, for a missing, unreadable
            // or wrongly typed file.
            Date result = new Date(0L);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(expiryFile(context)));
                result = (Date) ois.readObject();
                ois.close();
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                Logger.logWarning(e + " while saving next update date for config file.");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                }
            }
            return result;
        }

        private static final long MIN_CONFIG_TTL = 10;
        private static final long MAX_CONFIG_TTL = 86400;
        private static final long MILLIS_PER_SECOND = 1000;

        /**
         * Computes a Date, when the config file expires and saves it to storage
         */
        static Date computeExpiry(Context context, Long ttlSeconds) {
            // TTL has to be between MIN_CONFIG_TTL and MAX_CONFIG_TTL
            // Use MIN/MAX_CONFIG_TTL otherwise
            long ttlMillis = ttlSeconds * MILLIS_PER_SECOND;
            // Example: a TTL of 5 s is raised to 10,000 ms, 3600 s stays 3,600,000 ms, and 100000
            // s is cut to 86,400,000 ms (one day).
            if (ttlMillis < MIN_CONFIG_TTL * MILLIS_PER_SECOND) {
                ttlMillis = MIN_CONFIG_TTL * MILLIS_PER_SECOND;
                Logger.logInfo("ConfigTTL(" + ttlSeconds + "sec) smaller than MIN_CONFIG_TTL(" + MIN_CONFIG_TTL + "sec) - "
                        + "using MIN_CONFIG_TTL to calculate expiration date!");
            } else if (ttlMillis > MAX_CONFIG_TTL * MILLIS_PER_SECOND) {
                ttlMillis = MAX_CONFIG_TTL * MILLIS_PER_SECOND;
                Logger.logInfo("ConfigTTL(" + ttlSeconds + "sec) larger than MAX_CONFIG_TTL(" + MAX_CONFIG_TTL + "sec) - "
                        + "using MAX_CONFIG_TTL to calculate expiration date!");
            }
            // The expiry is measured from the current wall clock and is stored before returning,
            // so readExpiryDate sees it on the next fetch.
            Date result = new Date(new Date().getTime() + ttlMillis);
            saveExpiry(context, result);
            return result;
        }

        /**
         * Storing the epoch marks the config as expired, forcing a download on the next
         * fetchConfig.
         */
        static Date resetExpiry(Context context) {
            Date result = new Date(0L);
            saveExpiry(context, result);
            return result;
        }

        /**
         * Replaces the file's contents with a single serialized Date; failures are only logged.
         */
        private static synchronized void saveExpiry(Context context, Date expiryDate) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(expiryFile(context)));
                oos.writeObject(expiryDate);
                oos.close();
            } catch (Exception e) {
                Logger.logWarning(e + " while saving next update date for config file.");
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Creates the daltalix directory on demand so both reading and writing can open the file.
         */
        private static File expiryFile(Context context) {
            File dir = new File(context.getFilesDir(), "daltalix");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, "config.ttl");
        }
    }
}
