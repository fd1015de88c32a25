/*
 * Jobs 2, 5 and 6 against the platform and keystore stand-ins: uploading a report, sending it
 * securely with enrollment, and reading or clearing the enrollment; then the refusals.
 */
package com.velraria.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velraria.trust.secure.SecureReporter;
import com.velraria.trust.stubs.DeviceKeyStore;
import com.velraria.trust.stubs.PlatformServer;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureReporterTest {
    /**
     * The field is static so one server serves every test instance. Enrollments and the request
     * counter on it carry over from test to test.
     */
    private static PlatformServer platform;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts once, inside the first test, after Robolectric has set up its security providers. */
    @Before
    public void startPlatform() throws Exception {
        // The null check makes install and server start run once. Later tests reuse the running
        // server.
        if (platform == null) {
            DeviceKeyStore.install();
            platform = new PlatformServer();
            platform.trust();
        }
    }

    @AfterClass
    public static void stopPlatform() {
        platform.close();
    }

    /**
     * Every send fetches a new challenge. An empty keyId asks for enrollment, while a stored keyId
     * names that key. The upload itself runs off the main thread.
     */
    private JSONObject send(String appId, String keyId, JSONObject report) throws Exception {
        JSONObject challenge = platform.challenge(appId, keyId, true);
        return Device.offMain(() -> SecureReporter.upload(app, platform.url(), platform.pins(), challenge, report));
    }

    @Test
    public void uploadsAReport() throws Exception {
        JSONObject report = DeviceTrust.collect(app, new DeviceTrust.Options("app-1", false), true);
        // upload returns a non-empty string, printed in Example as the report ID.
        assertFalse(Device.offMain(() -> DeviceTrust.upload(platform.url() + "/v1/reports", report)).isEmpty());
    }

    @Test
    public void sendsSecurelyAndThenReusesTheEnrolledKey() throws Exception {
        JSONObject report = DeviceTrust.collect(app, new DeviceTrust.Options("app-5", false), true);
        // An empty keyId makes this first send enroll a key. SecureReporter stores keyId and
        // deviceId for app-5 afterwards.
        JSONObject first = send("app-5", "", report);
        String keyId = SecureReporter.keyId(app, "app-5");
        // The stored deviceId equals the one the platform returned.
        assertEquals(first.getString("deviceId"), SecureReporter.deviceId(app, "app-5"));
        // The second send reuses the stored key, so deviceId and keyId stay the same. Its reportId
        // differs, so each upload counts as a separate report.
        JSONObject second = send("app-5", keyId, report);
        assertEquals(first.getString("deviceId"), second.getString("deviceId"));
        assertEquals(keyId, SecureReporter.keyId(app, "app-5"));
        assertNotEquals(first.getString("reportId"), second.getString("reportId"));
    }

    @Test
    public void keyIdNamesTheEnrolledKeyUntilReset() throws Exception {
        // Before any send, keyId for an unseen app is the empty string, not null.
        assertEquals("", SecureReporter.keyId(app, "app-6"));
        send("app-6", "", new JSONObject().put("appId", "app-6"));
        String keyId = SecureReporter.keyId(app, "app-6");
        // The platform echoes a keyId only for a key it enrolled from the leaf certificate.
        assertEquals(keyId, platform.challenge("app-6", keyId, false).getString("keyId"));
        // After reset, keyId reads empty again. A send that still names the old keyId fails with
        // GeneralSecurityException.
        SecureReporter.reset(app, "app-6");
        assertEquals("", SecureReporter.keyId(app, "app-6"));
        assertThrows(GeneralSecurityException.class, () -> send("app-6", keyId, new JSONObject().put("appId", "app-6")));
    }

    @Test
    public void uploadRefusesPlainHttpFailuresAndTheMainThread() throws Exception {
        JSONObject report = new JSONObject().put("appId", "app-2");
        assertThrows(IllegalArgumentException.class,
                () -> Device.offMain(() -> DeviceTrust.upload(platform.url().replace("https", "http"), report)));
        IOException refused = assertThrows(IOException.class,
                () -> Device.offMain(() -> DeviceTrust.upload(platform.url() + "/v1/reports", new JSONObject())));
        assertTrue(refused.getMessage().startsWith("HTTP 400"));
        // Called directly on the test thread, which Robolectric treats as the main thread, upload
        // throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DeviceTrust.upload(platform.url() + "/v1/reports", report));
    }

    @Test
    public void anUnpinnedServerGetsNothing() throws Exception {
        JSONObject challenge = platform.challenge("app-7", "", false);
        // Comparing this count before and after shows that the failed upload delivered no request
        // to the secure endpoint.
        int received = platform.secureRequests.get();
        // This pin matches no key the server presents, so the pin check fails after connect and
        // before any body is written.
        String[] otherPin = {"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="};
        assertThrows(SSLPeerUnverifiedException.class, () -> Device.offMain(() -> SecureReporter.upload(
                app, platform.url(), otherPin, challenge, new JSONObject().put("appId", "app-7"))));
        assertEquals(received, platform.secureRequests.get());
        // Nothing is stored for app-7, so a failed pin check leaves no enrollment behind.
        assertEquals("", SecureReporter.keyId(app, "app-7"));
        assertEquals("", SecureReporter.deviceId(app, "app-7"));
    }

    @Test
    public void aReportForAnotherAppIsNotSigned() {
        // The report's appId differs from the app in the challenge, so SecureReporter refuses
        // before signing anything.
        GeneralSecurityException refused = assertThrows(GeneralSecurityException.class,
                () -> send("app-8", "", new JSONObject().put("appId", "app-9")));
        assertEquals("report application mismatch", refused.getMessage());
    }
}
