/*
 * Native side of NativeFrame: resources() reads operating-system facts into a JSON object string,
 * pinMatches() compares two pins in constant time, and protect() builds the frame that
 * SecureReporter posts. Its cryptography runs through the JCA classes over JNI, so the device key
 * signs only through its own provider; an exception raised there stays pending for the caller.
 *
 * Frame layout; every length is 4 bytes, big-endian:
 *   type            1 byte
 *   challengeId     length, bytes  \
 *   keyId           length, bytes   > header: the AES-GCM associated data is type through nonce
 *   nonce           length, bytes  /
 *   ephemeralKey    length, X.509 SubjectPublicKeyInfo of a fresh P-256 key
 *   iv              12 bytes
 *   ciphertext      length, AES-256-GCM output with its 16-byte tag; the key is the SHA-256 of
 *                   the ECDH secret of the ephemeral private key and serverPublicKey
 *   signature       the rest: DER SHA256withECDSA by the device key over every byte before it
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

static void throw_security(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/security/GeneralSecurityException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/*
 * Calls method name with JNI signature sig: a constructor when name is "<init>", a static method
 * of cls when target is NULL, else an instance method of target. Gives the result, or target for
 * a void method, and NULL once an exception is pending.
 */
static jobject invoke(JNIEnv *env, jobject target, const char *cls, const char *name, const char *sig, ...) {
    jclass type = (*env)->FindClass(env, cls);
    if (type == NULL) {
        return NULL;
    }
    int construct = strcmp(name, "<init>") == 0;
    jmethodID method = target == NULL && !construct
            ? (*env)->GetStaticMethodID(env, type, name, sig)
            : (*env)->GetMethodID(env, type, name, sig);
    jobject result = NULL;
    if (method != NULL) {
        va_list args;
        va_start(args, sig);
        char returns = strchr(sig, ')')[1];
        if (construct) {
            result = (*env)->NewObjectV(env, type, method, args);
        } else if (target == NULL) {
            result = (*env)->CallStaticObjectMethodV(env, type, method, args);
        } else if (returns == 'V') {
            (*env)->CallVoidMethodV(env, target, method, args);
            result = target;
        } else {
            result = (*env)->CallObjectMethodV(env, target, method, args);
        }
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, type);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

static size_t size_of(JNIEnv *env, jbyteArray array) {
    return array == NULL ? 0 : (size_t) (*env)->GetArrayLength(env, array);
}

/* Appends a Java byte array to out at *at, preceded by its 4-byte big-endian length. */
static void put_array(JNIEnv *env, unsigned char *out, size_t *at, jbyteArray array) {
    size_t length = size_of(env, array);
    for (int shift = 24; shift >= 0; shift -= 8) {
        out[(*at)++] = (unsigned char) (length >> shift);
    }
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, (jsize) length, (jbyte *) (out + *at));
        *at += length;
    }
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *bytes, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) bytes);
    }
    return array;
}

/* Writes value as a JSON string, quoted, with quotes, backslashes and control characters escaped. */
static void json_string(char *out, size_t *at, const char *value) {
    out[(*at)++] = '"';
    for (const unsigned char *c = (const unsigned char *) value; *c; ++c) {
        if (*c == '"' || *c == '\\') {
            out[(*at)++] = '\\';
            out[(*at)++] = (char) *c;
        } else if (*c < 0x20) {
            *at += (size_t) sprintf(out + *at, "\\u%04x", *c);
        } else {
            out[(*at)++] = (char) *c;
        }
    }
    out[(*at)++] = '"';
}

JNIEXPORT jstring JNICALL Java_com_velraria_trust_secure_NativeFrame_resources(JNIEnv *env, jclass cls) {
    struct utsname name;
    long configured = sysconf(_SC_NPROCESSORS_CONF);
    long online = sysconf(_SC_NPROCESSORS_ONLN);
    long page = sysconf(_SC_PAGESIZE);
    long pages = sysconf(_SC_PHYS_PAGES);
    // Any failing call leaves a GeneralSecurityException instead of a partial object.
    if (uname(&name) != 0 || configured < 0 || online < 0 || page < 0 || pages < 0) {
        throw_security(env, "system query failed");
        return NULL;
    }
    // Each escaped character takes at most six bytes.
    char out[6 * sizeof name + 256];
    size_t at = 0;
    at += (size_t) sprintf(out + at, "{\"sysname\":");
    json_string(out, &at, name.sysname);
    at += (size_t) sprintf(out + at, ",\"release\":");
    json_string(out, &at, name.release);
    at += (size_t) sprintf(out + at, ",\"machine\":");
    json_string(out, &at, name.machine);
    sprintf(out + at, ",\"processorsConfigured\":%ld,\"processorsOnline\":%ld,\"pageSize\":%ld,\"memoryBytes\":%lld}",
            configured, online, page, (long long) pages * page);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_velraria_trust_secure_NativeFrame_pinMatches(
        JNIEnv *env, jclass cls, jbyteArray expected, jbyteArray actual) {
    if (expected == NULL || actual == NULL) {
        return JNI_FALSE;
    }
    jsize length = (*env)->GetArrayLength(env, expected);
    if (length != (*env)->GetArrayLength(env, actual)) {
        return JNI_FALSE;
    }
    jbyte *left = (*env)->GetByteArrayElements(env, expected, NULL);
    jbyte *right = (*env)->GetByteArrayElements(env, actual, NULL);
    // Every byte is compared whatever the earlier ones gave, so the time tells nothing of where
    // two pins differ.
    unsigned char difference = 0;
    for (jsize i = 0; i < length; ++i) {
        difference |= (unsigned char) (left[i] ^ right[i]);
    }
    (*env)->ReleaseByteArrayElements(env, expected, left, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, actual, right, JNI_ABORT);
    return difference == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Assigns a JNI result to var, and leaves for the cleanup once it is NULL. */
#define STEP(var, call) if (((var) = (call)) == NULL) goto done
#define STRING(text) (*env)->NewStringUTF(env, text)

JNIEXPORT jbyteArray JNICALL Java_com_velraria_trust_secure_NativeFrame_protect(
        JNIEnv *env, jclass cls, jint type, jbyteArray challengeId, jbyteArray keyId, jbyteArray nonce,
        jbyteArray serverPublicKey, jbyteArray payload, jobject leaf) {
    unsigned char *header = NULL, *frame = NULL;
    jbyteArray result = NULL, encoded, secret, aesBytes, iv, associated, ciphertext, signedPart, signature;
    jobject step, generator, curve, pair, ephemeral, factory, spec, server, agreement, digest, aesKey, random,
            gcm, cipher, signer;
    size_t headerLength = 0, at = 0;

    // A fresh P-256 key pair for this frame alone.
    STEP(generator, invoke(env, NULL, "java/security/KeyPairGenerator", "getInstance",
            "(Ljava/lang/String;)Ljava/security/KeyPairGenerator;", STRING("EC")));
    STEP(curve, invoke(env, NULL, "java/security/spec/ECGenParameterSpec", "<init>", "(Ljava/lang/String;)V",
            STRING("secp256r1")));
    STEP(step, invoke(env, generator, "java/security/KeyPairGenerator", "initialize",
            "(Ljava/security/spec/AlgorithmParameterSpec;)V", curve));
    STEP(pair, invoke(env, generator, "java/security/KeyPairGenerator", "generateKeyPair", "()Ljava/security/KeyPair;"));
    STEP(ephemeral, invoke(env, pair, "java/security/KeyPair", "getPublic", "()Ljava/security/PublicKey;"));
    STEP(encoded, invoke(env, ephemeral, "java/security/Key", "getEncoded", "()[B"));
    STEP(ephemeral, invoke(env, pair, "java/security/KeyPair", "getPrivate", "()Ljava/security/PrivateKey;"));

    // ECDH with the platform's key; the AES key is the SHA-256 of the shared secret.
    STEP(factory, invoke(env, NULL, "java/security/KeyFactory", "getInstance",
            "(Ljava/lang/String;)Ljava/security/KeyFactory;", STRING("EC")));
    STEP(spec, invoke(env, NULL, "java/security/spec/X509EncodedKeySpec", "<init>", "([B)V", serverPublicKey));
    STEP(server, invoke(env, factory, "java/security/KeyFactory", "generatePublic",
            "(Ljava/security/spec/KeySpec;)Ljava/security/PublicKey;", spec));
    STEP(agreement, invoke(env, NULL, "javax/crypto/KeyAgreement", "getInstance",
            "(Ljava/lang/String;)Ljavax/crypto/KeyAgreement;", STRING("ECDH")));
    STEP(step, invoke(env, agreement, "javax/crypto/KeyAgreement", "init", "(Ljava/security/Key;)V", ephemeral));
    // The last phase of a two-party agreement gives null, so only an exception stops here.
    invoke(env, agreement, "javax/crypto/KeyAgreement", "doPhase", "(Ljava/security/Key;Z)Ljava/security/Key;",
            server, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) {
        goto done;
    }
    STEP(secret, invoke(env, agreement, "javax/crypto/KeyAgreement", "generateSecret", "()[B"));
    STEP(digest, invoke(env, NULL, "java/security/MessageDigest", "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;", STRING("SHA-256")));
    STEP(aesBytes, invoke(env, digest, "java/security/MessageDigest", "digest", "([B)[B", secret));
    STEP(aesKey, invoke(env, NULL, "javax/crypto/spec/SecretKeySpec", "<init>", "([BLjava/lang/String;)V",
            aesBytes, STRING("AES")));

    // The header opens the frame and is the associated data of the encryption.
    header = malloc(1 + 3 * 4 + size_of(env, challengeId) + size_of(env, keyId) + size_of(env, nonce));
    if (header == NULL) {
        throw_security(env, "out of memory");
        goto done;
    }
    header[headerLength++] = (unsigned char) type;
    put_array(env, header, &headerLength, challengeId);
    put_array(env, header, &headerLength, keyId);
    put_array(env, header, &headerLength, nonce);

    // AES-256-GCM with a random 12-byte IV and a 128-bit tag.
    STEP(iv, (*env)->NewByteArray(env, 12));
    STEP(random, invoke(env, NULL, "java/security/SecureRandom", "<init>", "()V"));
    STEP(step, invoke(env, random, "java/security/SecureRandom", "nextBytes", "([B)V", iv));
    STEP(gcm, invoke(env, NULL, "javax/crypto/spec/GCMParameterSpec", "<init>", "(I[B)V", (jint) 128, iv));
    STEP(cipher, invoke(env, NULL, "javax/crypto/Cipher", "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;",
            STRING("AES/GCM/NoPadding")));
    STEP(step, invoke(env, cipher, "javax/crypto/Cipher", "init",
            "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V", (jint) 1 /* ENCRYPT_MODE */, aesKey, gcm));
    STEP(associated, to_array(env, header, headerLength));
    STEP(step, invoke(env, cipher, "javax/crypto/Cipher", "updateAAD", "([B)V", associated));
    STEP(ciphertext, invoke(env, cipher, "javax/crypto/Cipher", "doFinal", "([B)[B", payload));

    frame = malloc(headerLength + 4 + size_of(env, encoded) + 12 + 4 + size_of(env, ciphertext));
    if (frame == NULL) {
        throw_security(env, "out of memory");
        goto done;
    }
    memcpy(frame, header, headerLength);
    at = headerLength;
    put_array(env, frame, &at, encoded);
    (*env)->GetByteArrayRegion(env, iv, 0, 12, (jbyte *) (frame + at));
    at += 12;
    put_array(env, frame, &at, ciphertext);

    // Last, the device key signs every byte before the signature, through its own provider.
    STEP(signedPart, to_array(env, frame, at));
    STEP(signer, invoke(env, NULL, "java/security/Signature", "getInstance",
            "(Ljava/lang/String;)Ljava/security/Signature;", STRING("SHA256withECDSA")));
    STEP(step, invoke(env, signer, "java/security/Signature", "initSign", "(Ljava/security/PrivateKey;)V", leaf));
    STEP(step, invoke(env, signer, "java/security/Signature", "update", "([B)V", signedPart));
    STEP(signature, invoke(env, signer, "java/security/Signature", "sign", "()[B"));
    STEP(result, (*env)->NewByteArray(env, (jsize) (at + size_of(env, signature))));
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) at, (const jbyte *) frame);
    jbyte *signatureBytes = (*env)->GetByteArrayElements(env, signature, NULL);
    (*env)->SetByteArrayRegion(env, result, (jsize) at, (*env)->GetArrayLength(env, signature), signatureBytes);
    (*env)->ReleaseByteArrayElements(env, signature, signatureBytes, JNI_ABORT);
done:
    // A JCA call that gave null without throwing still leaves the caller an exception.
    if (result == NULL && !(*env)->ExceptionCheck(env)) {
        throw_security(env, "frame could not be built");
    }
    free(header);
    free(frame);
    return result;
}
