/*
 * Holds a 64-byte Ed25519 signature by value: the constructor checks the length and copies the
 * array, getBytes hands out copies, and equality and hash code compare the bytes.
 */
package com.evrevia.core.crypto.ed25519;

import com.evrevia.core.Preconditions;

import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

/**
 * A 64-byte Ed25519 signature (R || S).
 */
public class Ed25519Signature {
    public static final int LENGTH = 64;

    private final byte[] mSignature;

    public Ed25519Signature(byte[] signature) {
        // Any other length is refused here, before the copy.
        Preconditions.checkArgument(signature.length == LENGTH, "An Ed25519 signature has 64 bytes");
        mSignature = signature.clone();
    }

    public byte[] getBytes() {
        return mSignature.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ed25519Signature && Arrays.equals(mSignature, ((Ed25519Signature) o).mSignature);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mSignature);
    }

    /** The signature in hex. */
    @Override
    public String toString() {
        return Hex.toHexString(mSignature);
    }
}
