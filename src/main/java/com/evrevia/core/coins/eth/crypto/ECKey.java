package com.evrevia.core.coins.eth.crypto;

import java.math.BigInteger;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * A secp256k1 key whose signatures carry their recovery id, as Ethereum and Tron want them.
 * The curve maths is bitcoinj's (RFC 6979 nonces, low-S signatures).
 */
public class ECKey {
    private final org.bitcoinj.core.ECKey mKey;

    private ECKey(org.bitcoinj.core.ECKey key) {
        mKey = key;
    }

    public static ECKey fromPrivate(byte[] privKeyBytes) {
        return new ECKey(org.bitcoinj.core.ECKey.fromPrivate(privKeyBytes));
    }

    /** The same key, with an uncompressed public key. */
    public ECKey decompress() {
        return new ECKey(mKey.decompress());
    }

    /** Signs a 32-byte hash; v = 27 + the recovery id. */
    public ECDSASignature sign(byte[] messageHash) {
        // wrap does not hash again, and messageHash must be exactly 32 bytes.
        Sha256Hash hash = Sha256Hash.wrap(messageHash);
        org.bitcoinj.core.ECKey.ECDSASignature sig = mKey.sign(hash);
        // bitcoinj signatures carry no recovery id, so each of the four ids is tried until one
        // recovers this key's point. Comparing points makes compression irrelevant.
        for (int recId = 0; recId < 4; recId++) {
            org.bitcoinj.core.ECKey recovered = org.bitcoinj.core.ECKey.recoverFromSignature(recId, sig, hash, false);
            if (recovered != null && recovered.getPubKeyPoint().equals(mKey.getPubKeyPoint())) {
                return new ECDSASignature(sig.r, sig.s, (byte) (27 + recId));
            }
        }
        throw new IllegalStateException("No recovery id gives back the signing key");
    }

    public static class ECDSASignature {
        public final BigInteger r;
        public final BigInteger s;
        public final byte v;

        private ECDSASignature(BigInteger r, BigInteger s, byte v) {
            this.r = r;
            this.s = s;
            this.v = v;
        }

        /** r (32 bytes) ‖ s (32 bytes) ‖ v: 65 bytes. */
        public byte[] toByteArray() {
            // r and s are left-padded to 32 bytes each, so the result is always 65 bytes.
            return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r),
                    BigIntegers.asUnsignedByteArray(32, s), new byte[]{v});
        }
    }
}
