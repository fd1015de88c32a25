/*
 * Builds a JSON report of device and network signals, but only once the caller confirms consent,
 * and can post that report to an HTTPS endpoint. collect first makes sure a random installation ID
 * exists in private preferences, then fills a signals object. Every signal is stored by either
 * available or status, so each key holds a small object whose status field tells readers whether a
 * value or a reason follows. upload is independent of collect, takes the finished report, and
 * returns the server's reportId.
 */
package com.velraria.trust;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Collects consent-gated device signals. */
public final class DeviceTrust {
    private DeviceTrust() {}

    /**
     * Immutable settings for collect, validated at construction so collect never sees a missing
     * appId.
     */
    public static final class Options {
        public final String appId;
        public final boolean includeAndroidId;
        public Options(String appId, boolean includeAndroidId) {
            if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("appId required");
            this.appId = appId;
            this.includeAndroidId = includeAndroidId;
        }
    }

    /** Must be called only after explicit user consent. */
    public static JSONObject collect(Context context, Options options, boolean hasConsent)
            throws JSONException, IOException {
        // The consent check comes before any preference, system or network read, so nothing is
        // touched or written without it.
        if (!hasConsent) throw new IllegalStateException("Consent required before collecting device signals");
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("device_trust", Context.MODE_PRIVATE);
        String installationId = prefs.getString("installation_id", null);
        // On the first call a random UUID is created and saved with commit, which is synchronous
        // and returns success; a failed write aborts so the caller never gets an ID that would
        // change on the next call.
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            if (!prefs.edit().putString("installation_id", installationId).commit()) {
                throw new IOException("Could not persist installation ID");
            }
        }

        JSONObject signals = new JSONObject();
        available(signals, "manufacturer", Build.MANUFACTURER);
        available(signals, "model", Build.MODEL);
        available(signals, "sdkInt", Build.VERSION.SDK_INT);
        available(signals, "securityPatch", Build.VERSION.SECURITY_PATCH);
        available(signals, "buildFingerprint", Build.FINGERPRINT);
        available(signals, "debugger", Debug.isDebuggerConnected());
        // True if any one of the three string checks matches, for example a model name containing
        // "Emulator"; it is a hint, not proof.
        available(signals, "emulatorHint", Build.FINGERPRINT.startsWith("generic") ||
            Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk_gphone"));

        // The androidId key is always present: a value, "unavailable" when the system returns null
        // or empty, or "disabled" when the option is off.
        if (options.includeAndroidId) {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) status(signals, "androidId", "unavailable", "system returned no value");
            else available(signals, "androidId", androidId);
        } else status(signals, "androidId", "disabled", "host configuration");

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // With no active network, or no capabilities for it, vpn and transport are marked
        // unavailable and networkSnapshot is left out entirely.
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        if (capabilities == null) {
            status(signals, "vpn", "unavailable", "no active network");
            status(signals, "transport", "unavailable", "no active network");
        } else {
            available(signals, "vpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            // Precedence is wifi, then cellular, then ethernet, then other, so a phone on Wi-Fi
            // through a VPN reports transport "wifi" with vpn true.
            final String transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" :
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" :
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
            available(signals, "transport", transport);
            available(signals, "networkSnapshot", new JSONObject()
                .put("wifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                .put("cellular", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                .put("vpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                .put("validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
        }

        // The feature check comes first, so devices without telephony get a reason instead of a
        // TelephonyManager lookup.
        if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getNetworkOperator();
            if (operator == null || operator.isEmpty()) status(signals, "operator", "unavailable", "no registered network operator");
            else available(signals, "operator", operator);
        } else status(signals, "operator", "unavailable", "telephony not supported");

        // These keys are always written as disabled, so a report reader sees a fixed key set
        // whatever the device supports.
        status(signals, "cell", "disabled", "not enabled");
        status(signals, "wifiRssi", "disabled", "not enabled");
        status(signals, "bssid", "disabled", "not enabled");
        status(signals, "location", "disabled", "not enabled");
        status(signals, "installedApps", "disabled", "not enabled");
        status(signals, "bluetoothMac", "disabled", "not enabled");
        status(signals, "routerMac", "disabled", "not enabled");
        status(signals, "attestation", "disabled", "not enabled");

        // The signals sit inside an envelope carrying appId, the stored installation ID and the
        // package name.
        return new JSONObject()
            .put("appId", options.appId)
            .put("installationId", installationId)
            .put("package", app.getPackageName())
            .put("signals", signals);
    }

    /** Requires HTTPS and must be executed from a background thread. */
    public static String upload(String endpoint, JSONObject report) throws IOException, JSONException {
        // Network I/O on the main thread is refused up front rather than left to fail later.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Upload must run off the main thread");
        URL url = new URL(endpoint);
        if (!"https".equals(url.getProtocol())) throw new IllegalArgumentException("HTTPS endpoint required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx answer falls through to the status check below
            // and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
            // The body is encoded once, so its byte length is known and the request is streamed
            // with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which may be null, hence the null
            // check.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String response = "";
            // Aliasing input as a resource makes try-with-resources close it along with the
            // buffer.
            if (input != null) try (InputStream ignored = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int count;
                while ((count = input.read(chunk)) != -1) buffer.write(chunk, 0, count);
                response = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // Only 201 counts as success: a 200 with a valid body still throws, with the status
            // and response text in the message.
            if (status != HttpURLConnection.HTTP_CREATED) throw new IOException("HTTP " + status + ": " + response);
            // A 201 body that is not JSON or lacks a string reportId surfaces as JSONException.
            return new JSONObject(response).getString("reportId");
        } finally {
            // Disconnect runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * Stores {"status":"available","value":value} under key, replacing any earlier entry for that
     * key.
     */
    static void available(JSONObject root, String key, Object value) throws JSONException {
        root.put(key, new JSONObject().put("status", "available").put("value", value));
    }

    /**
     * Stores {"status":status,"reason":reason}, with no value field, under key.
     */
    static void status(JSONObject root, String key, String status, String reason) throws JSONException {
        root.put(key, new JSONObject().put("status", status).put("reason", reason));
    }
}
