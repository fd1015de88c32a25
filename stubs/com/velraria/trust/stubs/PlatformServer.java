/*
 * Stand-in for the platform server, which is not part of this library: HTTPS on 127.0.0.1 on a
 * free port with a self-signed certificate for localhost. It holds a P-256 server key, issues
 * challenges through challenge(), takes reports at /v1/reports and secure frames at /v1/secure in
 * the layout that src/main/c/dtpsecure.c describes, and keeps challenges and enrolled keys in
 * memory. Every refusal is a 400 with a JSON error.
 */
package com.velraria.trust.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** Requests that reached /v1/secure. */
    public final AtomicInteger secureRequests = new AtomicInteger();
    private final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair serverKey;
    private final X509Certificate certificate;
    private final SSLContext tls;
    private final HttpsServer server;

    private interface Endpoint {
        JSONObject handle(byte[] body) throws Exception;
    }

    public PlatformServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        serverKey = generator.generateKeyPair();
        KeyPair tlsKey = generator.generateKeyPair();
        certificate = DeviceKeyStore.certificate(tlsKey, "localhost", new Extension(Extension.subjectAlternativeName,
                false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")).getEncoded()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tls", tlsKey.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), random);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/reports", exchange -> answer(exchange, 201, this::report));
        server.createContext("/v1/secure", exchange -> answer(exchange, 200, this::secure));
        server.start();
    }

    /** The app's side: HttpsURLConnection trusts this server's certificate from now on. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The pin of this server's certificate: base64 SHA-256 of its SubjectPublicKeyInfo. */
    public String[] pins() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
        return new String[]{Base64.getEncoder().encodeToString(digest)};
    }

    public JSONObject challenge(String appId, String keyId, boolean hardwareRequired) throws JSONException {
        byte[] id = new byte[16];
        byte[] nonce = new byte[32];
        random.nextBytes(id);
        random.nextBytes(nonce);
        JSONObject challenge = new JSONObject()
                .put("id", HexFormat.of().formatHex(id))
                .put("appId", appId)
                .put("nonce", Base64.getEncoder().encodeToString(nonce))
                // A key unknown here is not echoed, so the device enrolls anew.
                .put("keyId", keys.containsKey(keyId) ? keyId : "")
                .put("hardwareRequired", hardwareRequired)
                .put("serverPublicKey", Base64.getEncoder().encodeToString(serverKey.getPublic().getEncoded()));
        challenges.put(challenge.getString("id"), challenge);
        return challenge;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, int success, Endpoint endpoint) throws IOException {
        int status = success;
        String response;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST required");
            }
            response = endpoint.handle(exchange.getRequestBody().readAllBytes()).toString();
        } catch (Exception error) {
            status = 400;
            response = "{\"error\":" + JSONObject.quote(error.toString()) + "}";
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject report(byte[] body) throws JSONException {
        if (new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("appId").isEmpty()) {
            throw new IllegalArgumentException("appId required");
        }
        return new JSONObject().put("reportId", UUID.randomUUID().toString());
    }

    private static byte[] field(ByteBuffer in) {
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    private JSONObject secure(byte[] frame) throws Exception {
        secureRequests.incrementAndGet();
        ByteBuffer in = ByteBuffer.wrap(frame);
        int type = in.get();
        String id = HexFormat.of().formatHex(field(in));
        byte[] keyId = field(in);
        byte[] nonce = field(in);
        int headerLength = in.position();
        byte[] ephemeral = field(in);
        byte[] iv = new byte[12];
        in.get(iv);
        byte[] ciphertext = field(in);
        int signedLength = in.position();
        byte[] signature = new byte[in.remaining()];
        in.get(signature);

        JSONObject challenge = challenges.get(id);
        if (challenge == null || !Arrays.equals(nonce, Base64.getDecoder().decode(challenge.getString("nonce")))) {
            throw new GeneralSecurityException("unknown challenge or nonce");
        }
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(serverKey.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ephemeral)), true);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(frame, 0, headerLength);
        byte[] payload = cipher.doFinal(ciphertext);

        String key = HexFormat.of().formatHex(keyId);
        PublicKey signer;
        if (type == 1) {
            String encoded = new JSONObject(new String(payload, StandardCharsets.UTF_8))
                    .getJSONArray("certificateChain").getString(0);
            X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
            signer = leaf.getPublicKey();
            if (!Arrays.equals(keyId, MessageDigest.getInstance("SHA-256").digest(signer.getEncoded()))) {
                throw new GeneralSecurityException("keyId is not the leaf's key");
            }
            byte[] attested = new DEROctetString(new DEROctetString(nonce).getEncoded()).getEncoded();
            if (challenge.getBoolean("hardwareRequired")
                    && !Arrays.equals(attested, leaf.getExtensionValue(DeviceKeyStore.ATTESTATION.getId()))) {
                throw new GeneralSecurityException("leaf does not attest the nonce");
            }
        } else if (type == 2 && keys.containsKey(key)) {
            signer = keys.get(key);
        } else {
            throw new GeneralSecurityException("unknown frame type or key");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(signer);
        verifier.update(frame, 0, signedLength);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("bad signature");
        }
        if (type == 1) {
            keys.put(key, signer);
            devices.put(key, UUID.randomUUID().toString());
            return new JSONObject().put("deviceId", devices.get(key));
        }
        challenges.remove(id);
        return new JSONObject().put("deviceId", devices.get(key)).put("reportId", UUID.randomUUID().toString());
    }
}
