package com.evrevia.core.wallet.families.aion;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.KeyEd25519;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Aion account address: "0x" + "a0" followed by 31 bytes of the
 * Blake2b-256 hash of the public key, 64 hex characters in total.
 */
public class AionAddress extends AbstractAddress {
    public static final byte A0_IDENTIFIER = Hex.decode("a0")[0];
    /**
     * The "0x" and "a0" prefix must be lowercase, while the remaining 62 characters may be either
     * case, so "0xA0..." is rejected.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^0xa0[0-9a-fA-F]{62}$");

    /**
     * Deprecated: do not create AionAddress directly. use from() instead
     */
    @Deprecated
    public AionAddress(CoinType type, String addressStr) throws AddressMalformedException {
        // A bare string gets "0x" added before matching, so "a0..." and "0xa0..." are both
        // accepted and stored with the prefix.
        if (!addressStr.startsWith("0x")) {
            addressStr = "0x" + addressStr;
        }
        if (!ADDRESS_PATTERN.matcher(addressStr).matches()) {
            throw new AddressMalformedException("Address " + addressStr +
                    " is not a valid " + AionAddress.class);
        }
        // WISH: Validate checksum if string has mixed upper and lower case characters
        mCoinType = type;
        // The string is kept exactly as given, including its letter case.
        mAddress = addressStr;
    }

    public AionAddress(CoinType type, KeyEd25519 key) {
        byte[] pk = key.getPubKey();
        // The address is 32 bytes: the A0 byte followed by bytes 1 to 31 of the hash. Hash byte 0
        // is dropped, not shifted.
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.put(A0_IDENTIFIER);

        Blake2bDigest digest = new Blake2bDigest(256);
        digest.reset();
        digest.update(pk, 0, pk.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);

        // take 31 bytes from hash output and add to buf
        buf.put(out, 1, 31);
        byte[] addressbytes = buf.array();

        mCoinType = type;
        mAddress = "0x" + Hex.toHexString(addressbytes);
    }

    public static AionAddress from(CoinType type, String addressStr) throws AddressMalformedException {
        return new AionAddress(type, addressStr);
    }

    public static AionAddress from(CoinType type, KeyEd25519 key) {
        return new AionAddress(type, key);
    }

    @Override
    public byte[] getValue() {
        return new byte[0];
    }

}
