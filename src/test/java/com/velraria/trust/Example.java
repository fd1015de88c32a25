/*
 * Runs every job once as an app would, under Robolectric with the keystore and platform
 * stand-ins from stubs/: mvn -B -q test -Dtest=Example. It prints what the jobs give and asserts
 * nothing.
 */
package com.velraria.trust;

import static com.velraria.trust.EnvironmentCollector.Collection.CELL;
import static com.velraria.trust.EnvironmentCollector.Collection.LOCATION;
import static com.velraria.trust.EnvironmentCollector.Collection.WIFI;

import android.app.Application;

import com.velraria.trust.secure.ResourceCollector;
import com.velraria.trust.secure.SecureReporter;
import com.velraria.trust.stubs.DeviceKeyStore;
import com.velraria.trust.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        // The AndroidKeyStore provider must be registered before any secure upload, since
        // SecureReporter creates and reads its device key through it.
        DeviceKeyStore.install();
        try (PlatformServer platform = new PlatformServer()) {
            platform.trust();
            JSONObject report = DeviceTrust.collect(app, new DeviceTrust.Options("example-app", true), true);
            // Environment and resource signals go into the same report object that collect
            // returned, so both uploads below send all of them.
            EnvironmentCollector.collect(app, report, true, WIFI, CELL, LOCATION);
            ResourceCollector.collect(app, report, true);
            System.out.println("report: " + report.toString(2));
            System.out.println("reportId: "
                    + Device.offMain(() -> DeviceTrust.upload(platform.url() + "/v1/reports", report)));
            // The challenge names an empty keyId, so this send enrolls a new key. keyId is read
            // only after the send returns.
            JSONObject enrolled = Device.offMain(() -> SecureReporter.upload(app, platform.url(), platform.pins(),
                    platform.challenge("example-app", "", true), report));
            String keyId = SecureReporter.keyId(app, "example-app");
            // This challenge names the key stored by the first send, so the already enrolled key
            // is used again.
            JSONObject again = Device.offMain(() -> SecureReporter.upload(app, platform.url(), platform.pins(),
                    platform.challenge("example-app", keyId, true), report));
            System.out.println("secure send, enrolling: " + enrolled);
            System.out.println("secure send, enrolled key: " + again);
            System.out.println("keyId: " + keyId);
            System.out.println("deviceId: " + SecureReporter.deviceId(app, "example-app"));
            // reset clears the enrollment for example-app, so keyId then prints as an empty
            // string.
            SecureReporter.reset(app, "example-app");
            System.out.println("keyId after reset: \"" + SecureReporter.keyId(app, "example-app") + "\"");
        }
    }
}
