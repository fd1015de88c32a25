/*
 * Declares the native entry points this package relies on: resources() supplies
 * ResourceCollector's native signal object and protect() builds the frames SecureReporter posts,
 * all backed by one loaded library.
 */
package com.velraria.trust.secure;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

/**
 * Narrow JNI boundary to the native resource collector and secure-frame codec.
 */
public final class NativeFrame {
    static {
        // Runs once, when the class is first initialized, so any call below first loads this
        // library; if it is missing, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("dtpsecure");
    }

    private NativeFrame() {}

    /** Collect resource signals in native code, returned as a JSON object string. */
    public static native String resources() throws GeneralSecurityException;

    /** Equality check implemented in native code for pin comparisons. */
    public static native boolean pinMatches(byte[] expected, byte[] actual);

    /** Build a protected frame for the secure endpoint using the device key. */
    public static native byte[] protect(
            int type,
            byte[] challengeId,
            byte[] keyId,
            byte[] nonce,
            byte[] serverPublicKey,
            byte[] payload,
            PrivateKey leaf) throws GeneralSecurityException;
}
