/*
 * Job 3, adding environment signals, and the rules it rests on: permissions, missing hardware, a
 * withheld BSSID and the newest cached fix.
 */
package com.velraria.trust;

import static com.velraria.trust.EnvironmentCollector.Collection.CELL;
import static com.velraria.trust.EnvironmentCollector.Collection.LOCATION;
import static com.velraria.trust.EnvironmentCollector.Collection.WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentCollectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * WIFI is requested twice, so its keys are written again. A JSONObject keeps one value per
     * key, so each Wi-Fi signal still reads as a single entry.
     */
    private JSONObject collect() throws Exception {
        JSONObject report = new JSONObject().put("signals", new JSONObject());
        EnvironmentCollector.collect(app, report, true, LOCATION, WIFI, CELL, WIFI);
        return report.getJSONObject("signals");
    }

    /**
     * getJSONObject and getString throw JSONException when the signal or its status is absent,
     * which fails the test.
     */
    private static String status(JSONObject signals, String key) throws Exception {
        return signals.getJSONObject(key).getString("status");
    }

    @Test
    public void addsWifiCellAndLocation() throws Exception {
        // prepare sets BSSID a4:2b:b0:01:02:03 with RSSI -55, an LTE cell with MCC 262, CI 1234
        // and no TAC, and a GPS fix at latitude 52.52. The assertions below check exactly those
        // values.
        Device.prepare(app);
        JSONObject signals = collect();
        assertEquals(-55, signals.getJSONObject("wifiRssi").getInt("value"));
        assertEquals("a4:2b:b0:01:02:03", signals.getJSONObject("bssid").getString("value"));
        JSONObject cell = signals.getJSONObject("cell").getJSONArray("value").getJSONObject(0);
        assertEquals("LTE", cell.getString("technology"));
        assertEquals("262", cell.getString("mcc"));
        assertEquals(1234, cell.getLong("cellId"));
        // The cell was built without a TAC, so areaCode is present as JSON null rather than
        // missing.
        assertTrue(cell.isNull("areaCode"));
        JSONObject location = signals.getJSONObject("location").getJSONObject("value");
        assertEquals(52.52, location.getDouble("latitude"), 1e-9);
        assertEquals("gps", location.getString("provider"));
    }

    @Test
    public void missingPermissionsAreReportedPerKey() throws Exception {
        Device.prepare(app);
        // The hardware features stay enabled here, so the permission_denied statuses come from the
        // permission checks alone.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject signals = collect();
        assertEquals("permission_denied", status(signals, "wifiRssi"));
        assertEquals("permission_denied", status(signals, "cell"));
        assertEquals("permission_denied", status(signals, "location"));
        // The RSSI needs only the Wi-Fi state; the BSSID needs fine location too.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        signals = collect();
        assertEquals(-55, signals.getJSONObject("wifiRssi").getInt("value"));
        // With Wi-Fi state granted but fine location still denied, the bssid signal names the
        // missing permission in its reason.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, signals.getJSONObject("bssid").getString("reason"));
    }

    @Test
    public void missingHardwareAndWithheldValuesAreUnavailable() throws Exception {
        Device.prepare(app);
        // This is the same WifiInfo that prepare installed, so changing its BSSID affects the next
        // collect.
        WifiInfo withheld = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // 02:00:00:00:00:00 is the value Android gives when it withholds the real BSSID. The
        // collector reports it as unavailable instead of passing it on.
        shadowOf(withheld).setBSSID("02:00:00:00:00:00");
        assertEquals("unavailable", status(collect(), "bssid"));
        // Permissions stay granted while the features go off. Missing hardware therefore yields
        // its own reason, distinct from permission_denied.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        JSONObject signals = collect();
        assertEquals("Wi-Fi hardware not available", signals.getJSONObject("wifiRssi").getString("reason"));
        assertEquals("telephony hardware not available", signals.getJSONObject("cell").getString("reason"));
    }

    @Test
    public void theNewestCachedFixWins() throws Exception {
        Device.prepare(app);
        // This network fix is stamped at 1 ns of elapsed realtime, far older than the GPS fix that
        // prepare stamped at the current elapsed realtime. GPS is therefore picked as the newest
        // fix.
        Device.locate(app, LocationManager.NETWORK_PROVIDER, 48.85, 1L);
        assertEquals("gps", collect().getJSONObject("location").getJSONObject("value").getString("provider"));
        // With both providers disabled their cached fixes are not used, and location becomes
        // unavailable.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("unavailable", status(collect(), "location"));
    }
}
