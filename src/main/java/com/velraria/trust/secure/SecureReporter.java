/*
 * Manages a per-application EC signing key in AndroidKeyStore and uses it to send signed frames to
 * the platform's secure endpoint. SharedPreferences maps a hashed appId name to the keystore alias
 * that was actually enrolled, and also stores the returned deviceId. upload runs on a worker
 * thread: when the challenge carries no keyId it creates the key and posts a type-1 enrollment
 * frame with the certificate chain; it then posts the report as a type-2 frame. keyId, reset and
 * deviceId read or clear the same stored state.
 */
package com.velraria.trust.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key enrollment and secure report upload coordinator.
 */
public final class SecureReporter {
    private SecureReporter() {}

    /**
     * Gives "dtp-" plus the 64-character hex SHA-256 of the UTF-8 appId; it is used as the
     * preferences key, and the keystore alias stored under it adds a challenge-id suffix.
     */
    private static String alias(String appId) throws GeneralSecurityException {
        return "dtp-" + hex(MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8)));
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, here with null parameters, before any entry can be read
        // or written.
        store.load(null);
        return store;
    }

    /**
     * Returns "" when no enrollment is recorded, otherwise the hex SHA-256 of the enrolled public
     * key, the same digest upload sends as raw bytes.
     */
    public static String keyId(Context context, String appId) throws Exception {
        String alias = context.getSharedPreferences("dtp_secure", Context.MODE_PRIVATE).getString(alias(appId), null);
        if (alias == null) {
            return "";
        }
        Certificate leaf = store().getCertificate(alias);
        // Preferences saying enrolled while the keystore entry is gone is treated as an error, not
        // as "not enrolled".
        if (leaf == null) {
            throw new GeneralSecurityException("enrolled device key was removed");
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(leaf.getPublicKey().getEncoded()));
    }

    public static void reset(Context context, String appId) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("dtp_secure", Context.MODE_PRIVATE);
        String key = alias(appId);
        String alias = prefs.getString(key, null);
        if (alias != null) {
            // The keystore entry is deleted before the preference, and commit() writes
            // synchronously so a failed write surfaces as IOException.
            store().deleteEntry(alias);
        }
        if (!prefs.edit().remove(key).commit()) {
            throw new IOException("could not reset device enrollment");
        }
    }

    public static JSONObject upload(
            Context context,
            String platformUrl,
            String[] pins,
            JSONObject challenge,
            JSONObject report) throws Exception {
        // Network and keystore work must not block the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Secure upload must run off the main thread");
        }
        String appId = challenge.getString("appId");
        // The report must name the same application as the challenge, or nothing is signed.
        if (!appId.equals(report.getString("appId"))) {
            throw new GeneralSecurityException("report application mismatch");
        }
        String key = alias(appId);
        SharedPreferences prefs = context.getSharedPreferences("dtp_secure", Context.MODE_PRIVATE);
        KeyStore store = store();
        byte[] nonce = Base64.decode(challenge.getString("nonce"), Base64.DEFAULT);
        String expectedKey = challenge.getString("keyId");
        // An empty keyId means enrollment, so a new alias is built from the challenge id;
        // otherwise the previously stored alias is reused.
        String alias = expectedKey.isEmpty() ? key + "-" + challenge.getString("id") : prefs.getString(key, null);
        if (expectedKey.isEmpty()) {
            // Retrying with the same challenge id reuses a key already generated, for example
            // after the enrollment post failed.
            if (!store.containsAlias(alias)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC,
                        "AndroidKeyStore");
                KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256);
                // The challenge nonce becomes the attestation challenge only when hardwareRequired
                // is true.
                if (challenge.getBoolean("hardwareRequired")) {
                    spec.setAttestationChallenge(nonce);
                }
                generator.initialize(spec.build());
                generator.generateKeyPair();
            }
        } else if (!expectedKey.equals(keyId(context, appId))) {
            throw new GeneralSecurityException("local device key differs from server challenge");
        }

        PrivateKey leaf = (PrivateKey) store.getKey(alias, null);
        if (leaf == null) {
            throw new GeneralSecurityException("device signing key unavailable");
        }
        // Raw 32-byte SHA-256 of the encoded public key; it identifies the signing key inside both
        // frames.
        byte[] activeKeyId = MessageDigest.getInstance("SHA-256").digest(
                store.getCertificate(alias).getPublicKey().getEncoded());
        // The challenge id must be even-length hex, otherwise unhex throws.
        byte[] challengeId = unhex(challenge.getString("id"));
        byte[] serverPublic = Base64.decode(challenge.getString("serverPublicKey"), Base64.DEFAULT);
        if (expectedKey.isEmpty()) {
            JSONArray chain = new JSONArray();
            Certificate[] certificates = store.getCertificateChain(alias);
            if (certificates == null) {
                throw new GeneralSecurityException("device certificate chain unavailable");
            }
            for (Certificate certificate : certificates) {
                chain.put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            }
            // The enrollment payload is a UTF-8 JSON object holding the base64 certificate chain,
            // leaf first as the keystore returns it.
            byte[] enrollment = new JSONObject().put("certificateChain", chain).toString().getBytes(StandardCharsets.UTF_8);
            byte[] frame = NativeFrame.protect(1, challengeId, activeKeyId, nonce, serverPublic, enrollment, leaf);
            PinnedHttp.post(platformUrl + "/v1/secure", pins, null, "application/octet-stream", frame);
            // The alias is saved only after the enrollment post returns, so a failed post leaves
            // the device recorded as unenrolled.
            if (!prefs.edit().putString(key, alias).commit()) {
                throw new IOException("could not persist device enrollment");
            }
        }
        byte[] payload = report.toString().getBytes(StandardCharsets.UTF_8);
        // The report frame reuses the same challenge id, key id, nonce and server key as the
        // enrollment frame.
        byte[] frame = NativeFrame.protect(2, challengeId, activeKeyId, nonce, serverPublic, payload, leaf);
        JSONObject response = PinnedHttp.post(platformUrl + "/v1/secure", pins, null, "application/octet-stream", frame);
        // The response must contain deviceId; if it is missing, getString throws before anything
        // is stored.
        String deviceId = response.getString("deviceId");
        if (!prefs.edit().putString("deviceId:" + appId, deviceId).commit()) {
            throw new IOException("could not persist device ID");
        }
        return response;
    }

    /**
     * Returns "" until a successful upload has stored an id for this appId.
     */
    public static String deviceId(Context context, String appId) {
        return context.getSharedPreferences("dtp_secure", Context.MODE_PRIVATE).getString("deviceId:" + appId, "");
    }

    /**
     * Same lowercase encoding as ResourceCollector: the byte 0x0F gives "0f".
     */
    private static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = alphabet[value >>> 4];
            chars[i * 2 + 1] = alphabet[value & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Inverse of hex: "0aff" gives the bytes {0x0A, 0xFF}; an odd length or any non-hex character
     * throws IllegalArgumentException, and Character.digit accepts either case.
     */
    private static byte[] unhex(String input) {
        if ((input.length() & 1) != 0) {
            throw new IllegalArgumentException("invalid hex length");
        }
        byte[] output = new byte[input.length() / 2];
        for (int i = 0; i < output.length; ++i) {
            int high = Character.digit(input.charAt(i * 2), 16);
            int low = Character.digit(input.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex");
            }
            output[i] = (byte) ((high << 4) | low);
        }
        return output;
    }
}
