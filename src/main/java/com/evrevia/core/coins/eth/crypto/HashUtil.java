/*
 * Provides static hash helpers built on BouncyCastle digests and bitcoinj's Sha256Hash. Keccak-256
 * and RIPEMD-160 both go through digest, which feeds the whole input and finishes into a new array
 * sized for that digest.
 */
package com.evrevia.core.coins.eth.crypto;

import java.util.Arrays;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public class HashUtil {

    /** Keccak-256 (the pre-standard SHA-3 that Ethereum uses). */
    public static byte[] sha3(byte[] input) {
        return digest(new KeccakDigest(256), input);
    }

    /** The last 20 bytes of Keccak-256: an Ethereum address from a 64-byte public key. */
    public static byte[] sha3omit12(byte[] input) {
        byte[] hash = sha3(input);
        // Keccak-256 gives 32 bytes; dropping the first 12 leaves 20.
        return Arrays.copyOfRange(hash, 12, hash.length);
    }

    public static byte[] sha256(byte[] input) {
        return Sha256Hash.hash(input);
    }

    /** SHA-256 twice. */
    public static byte[] doubleDigest(byte[] input) {
        return Sha256Hash.hashTwice(input);
    }

    public static byte[] ripemd160(byte[] input) {
        return digest(new RIPEMD160Digest(), input);
    }

    /**
     * doFinal resets a BouncyCastle digest, so the same Digest instance can be passed again. The
     * output is 32 bytes for Keccak-256 and 20 for RIPEMD-160.
     */
    public static byte[] digest(Digest digest, byte[] input) {
        digest.update(input, 0, input.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
