/*
 * Job 4, adding resource signals through the native library, and the rules of that library's
 * pin comparison and system JSON.
 */
package com.velraria.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velraria.trust.secure.NativeFrame;
import com.velraria.trust.secure.ResourceCollector;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ResourceCollectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addsJavaNativeSensorAndPackageSignals() throws Exception {
        // Only the SHA-256 of these bytes is compared below, so they serve as the signing
        // certificate without being checked as one.
        byte[] certificate = {0x30, 0x03, 0x02, 0x01, 0x07};
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        // FLAG_SYSTEM is what makes this package report system as true.
        settings.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        settings.signingInfo = new SigningInfo();
        shadowOf(settings.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        // Installing com.android.settings makes one name in ResourceCollector.PACKAGES visible.
        shadowOf(app.getPackageManager()).installPackage(settings);
        // A single gyroscope gives the sensors list a first entry to read.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

        JSONObject report = new JSONObject().put("signals", new JSONObject());
        ResourceCollector.collect(app, report, true);
        JSONObject signals = report.getJSONObject("signals");
        assertEquals(Runtime.getRuntime().availableProcessors(),
                signals.getJSONObject("resourceJava").getJSONObject("value").getInt("availableCores"));
        // Expecting sysname Linux ties this test to a Linux host on which the native library
        // loads.
        assertEquals("Linux", signals.getJSONObject("resourceNative").getJSONObject("value").getString("sysname"));
        assertEquals(Sensor.TYPE_GYROSCOPE,
                signals.getJSONObject("sensors").getJSONArray("value").getJSONObject(0).getInt("type"));
        JSONArray packages = signals.getJSONObject("systemPackages").getJSONArray("value");
        // Every name in PACKAGES gets an entry, whether visible or not, so the array length equals
        // the list length.
        assertEquals(ResourceCollector.PACKAGES.length, packages.length());
        // Index 1 is taken to be the installed settings package, so this assertion depends on the
        // order of ResourceCollector.PACKAGES.
        JSONObject visible = packages.getJSONObject(1);
        assertEquals("visible", visible.getString("status"));
        assertTrue(visible.getBoolean("system"));
        // Signers are compared as the SHA-256 of each signing certificate in lowercase hex, which
        // is the format HexFormat.of() produces.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate)),
                visible.getJSONArray("signers").getString(0));
        // Index 3 names a package that is not installed here. An absent package and one hidden by
        // package visibility give the same status.
        assertEquals("not_visible_or_absent", packages.getJSONObject(3).getString("status"));
    }

    @Test
    public void pinsMatchOnlyWhenEqualAndPresent() {
        // pinMatches is true only for byte arrays of equal length and content. A shorter digest,
        // or null on either side, gives false rather than an exception.
        assertTrue(NativeFrame.pinMatches(new byte[]{1, 2, 3}, new byte[]{1, 2, 3}));
        assertFalse(NativeFrame.pinMatches(new byte[]{1, 2, 3}, new byte[]{1, 2, 4}));
        assertFalse(NativeFrame.pinMatches(new byte[]{1, 2, 3}, new byte[]{1, 2}));
        assertFalse(NativeFrame.pinMatches(null, new byte[0]));
        assertFalse(NativeFrame.pinMatches(new byte[0], null));
    }

    @Test
    public void nativeResourcesDescribeThisSystem() throws Exception {
        JSONObject resources = new JSONObject(NativeFrame.resources());
        long page = resources.getLong("pageSize");
        // Memory must be a whole number of pages. For example, with a 4096-byte page, 8589934592
        // bytes is 2097152 pages and passes.
        assertTrue(page > 0 && resources.getLong("memoryBytes") % page == 0);
        assertTrue(resources.getInt("processorsOnline") >= 1);
        // Configured processors can exceed online ones when some cores are offline, but may never
        // be fewer.
        assertTrue(resources.getInt("processorsConfigured") >= resources.getInt("processorsOnline"));
        // The native release must equal the JVM's os.version, since both describe the same kernel.
        assertEquals(System.getProperty("os.version"), resources.getString("release"));
        assertFalse(resources.getString("machine").isEmpty());
    }
}
