/*
 * Gathers app and device data once, in the constructor. This covers the package name and version,
 * an installation id and, when device-id logging is on, an MD5 hex of the Android ID. It also
 * reads the screen's pixel size, density and diagonal, the default locale's language and country,
 * the OS release, the model and the network operator name.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application's and the device's data sent with each request.
 */
final class DeviceInfo {

    final String packageName;
    String versionName;
    int versionCode;
    final Map<String, String> uuids = new HashMap<String, String>();
    final String resolution;
    final int dpi;
    final double screenSize;
    final String language;
    final String country;
    final String osVersion;
    final String platform;
    String carrier;

    @SuppressWarnings("deprecation")
    DeviceInfo(Context context) {
        packageName = context.getPackageName();
        // A failed package lookup is only logged, which leaves versionName null and versionCode 0.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            Logger.logError(e + " when reading the package info: " + e.getMessage());
        }

        uuids.put("installationId", InstallationId.getInstallationId(context));
        // The switch is read only here, so turning it on after this object is built leaves its
        // uuids without androidId.
        if (DeviceIdLogging.getEnabled()) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            uuids.put("androidId", Md5Util.md5Hex(androidId));
        }

        // For example, 1080x1920 pixels at 480 dpi on both axes gives 2.25 by 4 inches, and so a
        // diagonal of about 4.59 inches.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        dpi = metrics.densityDpi;
        // The diagonal in inches.
        screenSize = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);

        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        osVersion = Build.VERSION.RELEASE;
        platform = Build.MODEL;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, carrier stays null.
        if (telephony != null) {
            carrier = telephony.getNetworkOperatorName();
        }
    }
}
