/*
 * Reports the active connection as one of a few NetworkType values for outgoing requests, and
 * whether any connection is up. Both queries read the active network from ConnectivityManager
 * through the session's application context. Each first checks ACCESS_NETWORK_STATE and logs a
 * one-time permission warning when it is denied.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

final class NetworkUtil {

    /**
     * Callers compare NetworkType values with == and !=, which works because fromType returns the
     * shared constants or a single cached instance per unlisted code.
     */
    static final class NetworkType {

        // Reported network codes: 0 none, 1 mobile, 2 wifi
        static NetworkType UNKNOWN = new NetworkType(Integer.MIN_VALUE);
        static NetworkType NONE = new NetworkType(0);
        static NetworkType MOBILE = new NetworkType(1);
        static NetworkType WIFI = new NetworkType(2);

        /**
         * Holds one instance per unlisted platform code, so repeated lookups return the same
         * object.
         */
        private static final SparseArray<NetworkType> typeCache = new SparseArray<NetworkType>();
        /**
         * The code sent in requests, not the platform's ConnectivityManager constant; for example,
         * TYPE_WIFI maps to WIFI, whose type is 2.
         */
        private final int type;

        static NetworkType fromType(int type) {
            if (type == -1) {
                return NONE;
            } else if (type == Integer.MIN_VALUE) {
                return UNKNOWN;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                return MOBILE;
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return WIFI;
            } else {
                // Probably never needed, but in case we get a type that is not
                // known yet
                NetworkType cached = typeCache.get(type);
                if (cached == null) {
                    // Unlisted codes keep the platform value itself as their type.
                    cached = new NetworkType(type);
                    typeCache.put(type, cached);
                }
                return cached;
            }

        }

        private NetworkType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Returns the current network type
     */
    static final NetworkType getNetworkType() {
        Context context = IOLSession.getInstance().getApplicationContext();
        if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Logger.logPermissionNeeded(android.Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the type of the current connection.");
            // Without the permission the type is UNKNOWN, which RequestBuilder leaves out of the
            // client info.
            return NetworkType.UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Only a connected active network is mapped; one that is present but not connected
            // falls through to NONE.
            return NetworkType.fromType(activeNetwork.getType());
        }
        return NetworkType.NONE;
    }

    /**
     * Returns the current connectivity
     */
    static final boolean isConnected() {
        Context context = IOLSession.getInstance().getApplicationContext();
        if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Logger.logPermissionNeeded(android.Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the connectivity of the active connection.");
            // Unlike getNetworkType, a missing permission reports connected rather than unknown.
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
