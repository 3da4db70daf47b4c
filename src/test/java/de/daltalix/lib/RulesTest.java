/*
 * Unit checks of small library rules, each with a session started first: the config TTL clamp, the
 * defaults of a config with only a TTL, network type mapping, a stable installation id, MD5 hex
 * output, null-skipping array concatenation and dropped-event counts kept on disk.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Context context;

    @Before
    public void startSession() {
        context = RuntimeEnvironment.getApplication();
        IOLSession.initIOLSession(context, "offer", false);
    }

    /**
     * Adding 500 before dividing rounds the remaining milliseconds to whole seconds.
     */
    private long secondsToExpiry(long ttlSeconds) {
        return (ConfigLoader.ConfigExpiry.computeExpiry(context, ttlSeconds).getTime() - System.currentTimeMillis() + 500) / 1000;
    }

    @Test
    public void configTtlIsKeptBetweenTenSecondsAndOneDay() {
        // A TTL of 1 s rises to the 10 s floor, 300 s stays as it is, and 1,000,000 s falls to the
        // 86400 s ceiling.
        assertEquals(10, secondsToExpiry(1));
        assertEquals(300, secondsToExpiry(300));
        assertEquals(86400, secondsToExpiry(1000000));
    }

    @Test
    public void configWithoutConfigurationUsesDefaultsAndNoActiveEvents() throws Exception {
        // With only configTtl set, version, cache seconds and bulk size take their defaults and no
        // event is active.
        RemoteConfig config = RemoteConfig.fromStream(new ByteArrayInputStream("{\"configTtl\":5}".getBytes()), true);
        assertEquals("1.0", config.getConfigVersion());
        assertEquals(86400, config.getCacheSeconds());
        assertEquals(50, config.getMaxBulkEvents());
        assertEquals(5L, (long) config.getConfigTtl());
        assertFalse(config.isEventActive(IOLEventType.ViewAppeared));
    }

    @Test
    public void networkTypesMapToTheirCodes() {
        // -1 maps to NONE and an unlisted type to UNKNOWN, while Ethernet resolves to the same
        // constant on each call and keeps its type.
        assertSame(NetworkUtil.NetworkType.NONE, NetworkUtil.NetworkType.fromType(-1));
        assertSame(NetworkUtil.NetworkType.UNKNOWN, NetworkUtil.NetworkType.fromType(Integer.MIN_VALUE));
        assertSame(NetworkUtil.NetworkType.MOBILE, NetworkUtil.NetworkType.fromType(ConnectivityManager.TYPE_MOBILE));
        assertSame(NetworkUtil.NetworkType.WIFI, NetworkUtil.NetworkType.fromType(ConnectivityManager.TYPE_WIFI));
        assertSame(NetworkUtil.NetworkType.fromType(ConnectivityManager.TYPE_ETHERNET),
                NetworkUtil.NetworkType.fromType(ConnectivityManager.TYPE_ETHERNET));
        assertEquals(ConnectivityManager.TYPE_ETHERNET, NetworkUtil.NetworkType.fromType(ConnectivityManager.TYPE_ETHERNET).getType());
    }

    @Test
    public void installationIdIsKeptAcrossCalls() {
        String id = InstallationId.getInstallationId(context);
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, id.length());
        assertEquals(id, InstallationId.getInstallationId(context));
    }

    @Test
    public void md5HexWritesTheFullDigest() {
        // The digest of "abc" has the byte 0x01, written as "01".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc"));
        // A null input yields an empty string rather than an exception.
        assertEquals("", Md5Util.md5Hex(null));
    }

    @Test
    public void concatArraysSkipsNullArrays() throws Exception {
        JSONArray result = JsonArrays.concatArrays(new JSONArray("[1]"), null, new JSONArray("[2,3]"));
        assertEquals("[1,2,3]", result.toString());
    }

    @Test
    public void droppedEventCountsAddUpOnDisk() {
        // Each loadStats reads from disk, so the second add builds on the first: 2 plus 3 gives 5.
        StatsStore.loadStats(context).addDroppedEvents(2);
        StatsStore.loadStats(context).addDroppedEvents(3);
        assertEquals(5, StatsStore.loadStats(context).getDroppedEvents());
    }
}
