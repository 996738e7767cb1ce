/*
 * Implements Ed25519 key derivation, signing and verification, switching only the 512-bit hash by
 * curve. Private keys are expanded by hashing and clamping, public keys and nonce points come from
 * base-point multiplication, and every hash gets a fresh digest, so the class keeps no state.
 * Verification goes through curve25519-java's NaCl-style open with the curve's hash plugged in.
 */
package com.evrevia.core.crypto.ed25519;

import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.Curve;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.whispersystems.curve25519.java.ge_p3;
import org.whispersystems.curve25519.java.ge_p3_tobytes;
import org.whispersystems.curve25519.java.ge_scalarmult_base;
import org.whispersystems.curve25519.java.open;
import org.whispersystems.curve25519.java.sc_muladd;
import org.whispersystems.curve25519.java.sc_reduce;

import java.util.Arrays;

/**
 * Ed25519 (RFC 8032) on curve25519-java's ref10 arithmetic. {@link Curve#ED25519} hashes with
 * SHA-512; {@link Curve#ED25519_KECCAK} is the same scheme with Keccak-512 (NEM).
 * Keys are the 32-byte private seed and the 32-byte encoded public point.
 */
public class Ed25519Utils {
    public static final int KEY_LENGTH = 32;

    /** The 512-bit hash of the curve's scheme over the concatenated parts. */
    public static byte[] getHashBytes(Curve curve, byte[]... parts) {
        return hash(newDigest(curve), parts);
    }

    /** SHA-512/256 of the concatenated parts (Algorand addresses and transaction ids). */
    public static byte[] get256HashBytes(byte[]... parts) {
        return hash(new SHA512tDigest(256), parts);
    }

    public static byte[] getPublicKey(Curve curve, byte[] privKey) {
        // Only the clamped scalar half of the expansion matters; scalarMultBase keeps its first 32
        // bytes.
        return scalarMultBase(expandPrivateKey(curve, privKey));
    }

    public static Ed25519Signature sign(Curve curve, byte[] privKey, byte[] pubKey, byte[] message) {
        Preconditions.checkArgument(pubKey.length == KEY_LENGTH, "An Ed25519 public key has 32 bytes");
        byte[] expanded = expandPrivateKey(curve, privKey);
        // The nonce hashes the expansion's second half with the message, so the same key and
        // message always give the same signature.
        byte[] nonce = getHashBytes(curve, Arrays.copyOfRange(expanded, 32, 64), message);
        // sc_reduce takes the 64-byte hash modulo the group order and leaves the 32-byte scalar in
        // the array's first 32 bytes.
        sc_reduce.sc_reduce(nonce);
        byte[] r = scalarMultBase(nonce);
        // The challenge binds R, the public key and the message, so the signature verifies only
        // under the pubKey passed in.
        byte[] challenge = getHashBytes(curve, r, pubKey, message);
        sc_reduce.sc_reduce(challenge);
        byte[] s = new byte[32];
        // S is challenge times scalar plus nonce modulo the group order, reading the clamped
        // scalar from expanded's first 32 bytes.
        sc_muladd.sc_muladd(s, challenge, expanded, nonce);
        // The expanded secret is wiped once S is computed.
        Arrays.fill(expanded, (byte) 0);

        // R fills bytes 0-31 and S bytes 32-63.
        byte[] signature = Arrays.copyOf(r, Ed25519Signature.LENGTH);
        System.arraycopy(s, 0, signature, 32, 32);
        return new Ed25519Signature(signature);
    }

    public static boolean verify(Curve curve, byte[] pubKey, byte[] message, byte[] signature) {
        // Wrong sizes give false rather than an exception.
        if (pubKey.length != KEY_LENGTH || signature.length != Ed25519Signature.LENGTH) return false;
        // crypto_sign_open takes the signature followed by the message and writes the opened
        // message into work; 0 means valid.
        byte[] signedMessage = new byte[signature.length + message.length];
        System.arraycopy(signature, 0, signedMessage, 0, signature.length);
        System.arraycopy(message, 0, signedMessage, signature.length, message.length);
        byte[] work = new byte[signedMessage.length];
        return open.crypto_sign_open((out, in, length) -> {
            // The hash callback uses the curve's digest, so the Keccak variant verifies its own
            // signatures.
            Digest digest = newDigest(curve);
            digest.update(in, 0, (int) length);
            digest.doFinal(out, 0);
        }, work, work.length, signedMessage, signedMessage.length, pubKey) == 0;
    }

    /** The clamped secret scalar (bytes 0-31) and the nonce prefix (bytes 32-63). */
    private static byte[] expandPrivateKey(Curve curve, byte[] privKey) {
        Preconditions.checkArgument(privKey.length == KEY_LENGTH, "An Ed25519 private key has 32 bytes");
        byte[] expanded = getHashBytes(curve, privKey);
        // Clamping clears the low 3 bits of byte 0 and the top two bits of byte 31, then sets bit
        // 6 of byte 31.
        expanded[0] &= (byte) 248;
        expanded[31] &= 63;
        expanded[31] |= 64;
        return expanded;
    }

    private static byte[] scalarMultBase(byte[] scalar) {
        ge_p3 point = new ge_p3();
        // Only the first 32 bytes are used, which lets callers pass a 64-byte expansion or reduced
        // hash.
        ge_scalarmult_base.ge_scalarmult_base(point, Arrays.copyOf(scalar, 32));
        byte[] encoded = new byte[32];
        ge_p3_tobytes.ge_p3_tobytes(encoded, point);
        return encoded;
    }

    private static Digest newDigest(Curve curve) {
        switch (curve) {
            case ED25519:
                return new SHA512Digest();
            case ED25519_KECCAK:
                return new KeccakDigest(512);
            default:
                // SECP256K1 has no Ed25519 hash and is refused.
                throw new IllegalArgumentException("Not an Ed25519 curve: " + curve);
        }
    }

    /**
     * Parts are fed in order, so the result equals the hash of their concatenation.
     */
    private static byte[] hash(Digest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
