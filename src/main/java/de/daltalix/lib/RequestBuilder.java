/*
 * Assembles the JSON body sent to the server by chaining add methods on one shared object and
 * finishing with build. The constructor takes a snapshot of everything the sections need: session
 * flags and identifiers, device info, stored stats, and the cached or bundled config. It makes no
 * network calls.
 */
package de.daltalix.lib;

import android.content.Context;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.daltalix.lib.ConfigLoader.ConfigExpiry;
import de.daltalix.lib.NetworkUtil.NetworkType;

/**
 * Utility class for request generation
 * 
 */
final class RequestBuilder {

    private final boolean debug;
    private final String offerIdentifier;
    private final String hybridIdentifier;
    private final String customerData;
    private final DeviceInfo deviceInfo;
    private final StatsStore stats;
    private final RemoteConfig config;

    /**
     * Every add method writes into this one object; build and getRequestJson return the object
     * itself, not a copy.
     */
    private final JSONObject request;

    private final Context mContext;

    RequestBuilder(Context context) {
        mContext = context.getApplicationContext();
        debug = IOLSession.isDebugModeEnabled();
        offerIdentifier = IOLSession.getOfferIdentifier();
        hybridIdentifier = IOLSession.getInstance().getHybridIdentifierInternal();
        customerData = IOLSession.getCustomerData();

        deviceInfo = new DeviceInfo(mContext);
        stats = StatsStore.loadStats(mContext);

        // loadConfig reads config.dat or the bundled default, so configVersion reflects the last
        // cached config, not the one being fetched.
        config = RemoteConfig.loadConfig(mContext);

        request = new JSONObject();
    }

    RequestBuilder addLibraryInfo() throws JSONException {
        request.put("library", buildLibraryInfo());
        return this;
    }

    private JSONObject buildLibraryInfo() throws JSONException {
        JSONObject values = new JSONObject();
        values.put("libVersion", BuildConfig.VERSION_NAME);
        values.put("configVersion", config.getConfigVersion());
        values.put("offerIdentifier", offerIdentifier);
        // putOpt leaves the key out when the value is null, so these two fields are optional in
        // the payload.
        values.putOpt("hybridIdentifier", hybridIdentifier);
        values.putOpt("customerData", customerData);

        if (debug) {
            values.put("debug", true);
        }
        return values;
    }

    RequestBuilder addApplicationInfo() throws JSONException {
        JSONObject values = new JSONObject();
        values.put("package", deviceInfo.packageName);
        values.put("versionName", deviceInfo.versionName);
        values.put("versionCode", deviceInfo.versionCode);

        request.put("application", values);
        return this;
    }

    RequestBuilder addClientInfo() throws JSONException {
        request.put("client", buildClientInfo());
        return this;
    }

    private JSONObject buildClientInfo() throws JSONException {
        JSONObject values = new JSONObject();

        values.put("osIdentifier", "android");
        values.put("uuids", new JSONObject(deviceInfo.uuids));

        JSONObject screen = new JSONObject();
        screen.put("resolution", deviceInfo.resolution);
        screen.put("dpi", deviceInfo.dpi);
        screen.put("size", deviceInfo.screenSize);

        values.put("screen", screen);

        values.put("language", deviceInfo.language);
        values.put("country", deviceInfo.country);
        values.put("osVersion", deviceInfo.osVersion);
        values.put("platform", deviceInfo.platform);
        values.put("carrier", deviceInfo.carrier);

        NetworkType networkType = NetworkUtil.getNetworkType();
        // The network code is sent only for a connected, recognised connection; no connection or a
        // denied permission leaves the key out.
        if (networkType != NetworkType.NONE && networkType != NetworkType.UNKNOWN) {
            values.put("network", networkType.getType());
        }

        return values;
    }

    RequestBuilder addStatsInfo() throws JSONException {
        JSONObject values = new JSONObject();
        values.put("overallDroppedEvents", stats.getDroppedEvents());

        if (debug) {
            // Add config expiry date in seconds to debug-stats
            Date exp = ConfigExpiry.readExpiryDate(mContext);
            // Seconds since the epoch; 0 means no expiry is stored or the expiry was reset.
            values.put("IOLConfigTTL", exp.getTime() / 1000);
        }

        request.put("stats", values);
        return this;
    }

    RequestBuilder addEvents(JSONArray events) throws JSONException {
        request.put("events", events);
        return this;
    }

    /**
     * Adds protocolVersion and returns the shared object; add methods called afterwards still
     * change it.
     */
    JSONObject build() throws JSONException {
        request.put("protocolVersion", 1);
        return request;
    }

    /**
     * Unlike build, this does not add protocolVersion.
     */
    JSONObject getRequestJson() {
        return request;
    }

}
