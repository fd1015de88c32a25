/*
 * Job 1, collecting a device report, and the rules it rests on: consent before anything is read,
 * one installation ID, the androidId option, transport precedence and a missing network.
 */
package com.velraria.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.velraria.trust.secure.ResourceCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric supplies the framework services these tests configure, such as Settings,
 * ConnectivityManager and SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTrustTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects a report for "app-1" with consent given and returns only its signals object. Each
     * signal there is an object holding either a value or a status, and sometimes a reason, as the
     * assertions read it.
     */
    private JSONObject signals(boolean includeAndroidId) throws Exception {
        return DeviceTrust.collect(app, new DeviceTrust.Options("app-1", includeAndroidId), true).getJSONObject("signals");
    }

    @Test
    public void collectsAReportUnderOneInstallationId() throws Exception {
        // A non-empty ANDROID_ID makes the androidId signal carry it as its value. The test at the
        // empty-string case shows the opposite outcome.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject report = DeviceTrust.collect(app, new DeviceTrust.Options("app-1", true), true);
        assertEquals("app-1", report.getString("appId"));
        assertEquals(app.getPackageName(), report.getString("package"));
        JSONObject signals = report.getJSONObject("signals");
        assertEquals("a1b2c3", signals.getJSONObject("androidId").getString("value"));
        // This holds only while Robolectric runs at SDK level 35.
        assertEquals(35, signals.getJSONObject("sdkInt").getInt("value"));
        // With these options, collect alone reports attestation as disabled.
        assertEquals("disabled", signals.getJSONObject("attestation").getString("status"));
        // A second collect with another appId and androidId switched off still returns the same
        // installationId. The ID therefore belongs to the installation, not to an app or an option
        // set.
        assertEquals(report.getString("installationId"),
                DeviceTrust.collect(app, new DeviceTrust.Options("app-2", false), true).getString("installationId"));
    }

    @Test
    public void refusesEveryCollectionWithoutConsent() throws Exception {
        // Starting from an empty signals object lets the test check afterwards that the refused
        // collectors added nothing.
        JSONObject report = new JSONObject().put("signals", new JSONObject());
        // With consent false, each collector throws IllegalStateException before reading anything.
        assertThrows(IllegalStateException.class,
                () -> DeviceTrust.collect(app, new DeviceTrust.Options("app-1", true), false));
        assertThrows(IllegalStateException.class, () -> EnvironmentCollector.collect(app, report, false,
                EnvironmentCollector.Collection.WIFI));
        assertThrows(IllegalStateException.class, () -> ResourceCollector.collect(app, report, false));
        // The device_trust preferences hold no installation_id afterwards. Consent is therefore
        // checked before the ID is generated or stored.
        assertFalse(app.getSharedPreferences("device_trust", Context.MODE_PRIVATE).contains("installation_id"));
        assertEquals(0, report.getJSONObject("signals").length());
    }

    @Test
    public void androidIdFollowsTheOptionAndTheSystem() throws Exception {
        // With includeAndroidId false the signal reads disabled, whatever the system holds.
        assertEquals("disabled", signals(false).getJSONObject("androidId").getString("status"));
        // An empty string from Settings counts as no ID, so the signal is unavailable rather than
        // carrying the value "".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("unavailable", signals(true).getJSONObject("androidId").getString("status"));
    }

    @Test
    public void wifiComesBeforeCellularAndVpnIsReportedBeside() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Cellular, VPN and Wi-Fi are added in that order. The Wi-Fi result therefore comes from
        // precedence, not from which transport was added first.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        JSONObject signals = signals(false);
        assertEquals("wifi", signals.getJSONObject("transport").getString("value"));
        // VPN is its own boolean signal, true here, and is never the transport value.
        assertTrue(signals.getJSONObject("vpn").getBoolean("value"));
        // The snapshot still records cellular as true, keeping a transport that the single
        // transport value drops.
        assertTrue(signals.getJSONObject("networkSnapshot").getJSONObject("value").getBoolean("cellular"));
    }

    @Test
    public void noActiveNetworkLeavesTheSnapshotOut() throws Exception {
        // With no active default network, transport and vpn become unavailable. The
        // networkSnapshot key is left out entirely rather than added with a status.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        JSONObject signals = signals(false);
        assertEquals("unavailable", signals.getJSONObject("transport").getString("status"));
        assertEquals("unavailable", signals.getJSONObject("vpn").getString("status"));
        assertFalse(signals.has("networkSnapshot"));
    }
}
