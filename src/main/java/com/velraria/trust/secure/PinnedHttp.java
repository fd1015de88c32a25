/*
 * Posts a body over HTTPS to the platform, but only to a server that presents a pinned key. post
 * connects first and, before any byte of the body goes out, compares the SHA-256 of each presented
 * certificate's SubjectPublicKeyInfo with each base64 pin through NativeFrame.pinMatches. Otherwise
 * it follows DeviceTrust.upload: same timeouts, no redirects, a fixed-length body, the error
 * stream on failure, and a 2xx body returned as JSON.
 */
package com.velraria.trust.secure;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS poster with public-key pins.
 */
final class PinnedHttp {
    private PinnedHttp() {}

    static JSONObject post(String url, String[] pins, String authorization, String contentType, byte[] body)
            throws IOException, GeneralSecurityException, JSONException {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol())) {
            throw new IllegalArgumentException("HTTPS endpoint required");
        }
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // The Authorization header is optional and is sent only when a value is given.
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            // connect completes the TLS handshake without sending the request, so the pins are
            // checked before the body can leave.
            connection.connect();
            if (!pinned(connection.getServerCertificates(), pins)) {
                throw new SSLPeerUnverifiedException("server key matches no pin");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which may be null.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String response = "";
            if (input != null) {
                try (InputStream ignored = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        buffer.write(chunk, 0, count);
                    }
                    response = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + response);
            }
            return new JSONObject(response);
        } finally {
            // Disconnect runs on every path, including a pin mismatch.
            connection.disconnect();
        }
    }

    /**
     * True when any presented certificate's key digest equals any pin.
     */
    private static boolean pinned(Certificate[] certificates, String[] pins) throws GeneralSecurityException {
        for (Certificate certificate : certificates) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            for (String pin : pins) {
                if (NativeFrame.pinMatches(Base64.decode(pin, Base64.DEFAULT), digest)) {
                    return true;
                }
            }
        }
        return false;
    }
}
