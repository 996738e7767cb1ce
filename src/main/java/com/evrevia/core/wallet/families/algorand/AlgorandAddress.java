/*
 * Represents an Algorand address as its 32 raw bytes and its 58-character Base32 text, and
 * converts in both directions. Parsing decodes the text, splits off a 4-byte checksum and checks
 * it against one recomputed from the hash of the 32 bytes. Building from bytes runs the same hash,
 * appends the checksum and encodes the result.
 */
package com.evrevia.core.wallet.families.algorand;

import com.algorand.algosdk.util.Encoder;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base32;
import org.bouncycastle.util.encoders.Hex;

public class AlgorandAddress extends AbstractAddress {
    byte[] bytes = new byte[32];

    /**
     * Construct an {@link AlgorandAddress} object from a Base32 string representation.
     *
     * @param type
     *            the address type
     * @param address
     *            the Algorand address
     */
    public AlgorandAddress(CoinType type, String address) throws AddressMalformedException {
        try {
            Base32 codec = new Base32();
            byte[] checksumAddr = codec.decode(address);

            // Base32 of 36 bytes holds 32 address bytes followed by 4 checksum bytes, so any other
            // decoded length is rejected before hashing.
            if (checksumAddr.length != 36) {
                throw new IllegalArgumentException("Input string is an invalid address. Wrong length");
            }
            byte[] checksum = Arrays.copyOfRange(checksumAddr, 32, checksumAddr.length);
            bytes = Arrays.copyOf(checksumAddr, 32);

            // Validate checksum
            byte[] hashedAddr = Ed25519Utils.get256HashBytes(new byte[][]{Arrays.copyOf(bytes, 32)});
            // The checksum is the digest from index 28 onward, which is its last four bytes for a
            // 32-byte digest.
            byte[] expectedChecksum = Arrays.copyOfRange(hashedAddr, 28, hashedAddr.length);
            if (!Arrays.equals(checksum, expectedChecksum)) {
                throw new IllegalArgumentException("Input checksum did not validate");
            }

            System.arraycopy(bytes, 0, bytes, 0, 32);

        } catch (final Exception e) {
            throw new AddressMalformedException(
                    "Address " + address + " is not a valid " + AlgorandAddress.class, e);
        }

        // The caller's string is kept as the address text, not a re-encoding of the bytes.
        mCoinType = type;
        mAddress = Preconditions.checkNotNull(address);
    }

    public AlgorandAddress(CoinType coinType, byte[] hash) throws AddressMalformedException {
        mCoinType = coinType;
        try {
            // The caller's array is stored as is, so later writes to it show up in getValue.
            bytes = hash;
            mAddress = encodeAsString();

        } catch (final NoSuchAlgorithmException e) {
            if (hash != null) {
                throw new AddressMalformedException(
                        "Address with hash" + Hex.toHexString(hash) + " is not a valid " + AlgorandAddress.class);
            } else {
                throw new AddressMalformedException("Address hash is null");
            }
        }
    }

    @Deprecated
    public byte[] getHash160() {
        return getValue();
    }

    @Override
    public byte[] getValue() {
        return bytes;
    }

    /**
     * Encode the 32 address bytes followed by a 4-byte checksum in base-32 encoding without padding.
     *
     * @return base32 encoded string address
     */
    public String encodeAsString() throws NoSuchAlgorithmException {
        byte[] hashedAddr = Ed25519Utils.get256HashBytes(new byte[][]{Arrays.copyOf(bytes, 32)});
        byte[] checksum = Arrays.copyOfRange(hashedAddr, 28, hashedAddr.length);

        // The array is four bytes longer than the address, leaving room for the checksum at the
        // end.
        byte[] checksumAddr = Arrays.copyOf(bytes, bytes.length + 4);
        System.arraycopy(checksum, 0, checksumAddr, bytes.length, 4);

        String res = Encoder.encodeToBase32StripPad(checksumAddr);

        // This should never happen
        if (res.length() != 58) {
            throw new RuntimeException("unexpected address length " + res.length());
        }
        return res;
    }
}
