/*
 * Parses a Tron address given as raw bytes, as a 40- or 42-character hex string, or as a
 * 34-character Base58Check string starting with T. In every case it is stored as hex carrying the
 * 41 prefix. getValue decodes that hex back to bytes, and getAddress re-encodes them with
 * Base58Check, so any accepted form comes out as the Base58Check string.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import org.bouncycastle.util.encoders.Hex;
import org.tron.common.utils.Base58;

public final class TronAddress extends AbstractAddress {

    /**
     * The bytes are hex-encoded and go through the same checks. For example, 20 bytes give 40
     * characters and gain the 41 prefix, while 21 bytes must already start with 0x41.
     */
    public TronAddress(CoinType type, byte[] addressBytes) throws AddressMalformedException {
        this(type, Hex.toHexString(addressBytes));
    }

    public TronAddress(CoinType type, String address) throws AddressMalformedException {
        if (!validateAddress(address)) {
            throw new AddressMalformedException("unrecognized address format " + address);
        }

        // Stored internally as hex with the "41" prefix
        if (isHexAddress(address)) {
            // A 42-character hex input can only have passed validation with the 41 prefix already
            // present, so it is stored as is. A 40-character input gets the prefix added.
            if (address.length() == 42) {
                mAddress = address;
            } else {
                mAddress = "41" + address;
            }

        } else {
            // Base58Check input is decoded to bytes and then hex-encoded. Any exception from
            // decoding is reported as AddressMalformedException.
            try {
                address = Hex.toHexString(TronBase58.decodeFromBase58Check(address));
                if (address.startsWith("41")) {
                    mAddress = address;
                } else {
                    mAddress = "41" + address;
                }
            } catch (Exception e) {
                throw new AddressMalformedException("unrecognized address format " + address);
            }
        }

        mCoinType = type;
    }


    /**
     * Checks shape only: the prefix and length, plus a hex decode for the 40-character form. The
     * content of the Base58 form is checked only later, when the constructor decodes it.
     */
    private boolean validateAddress(String address) {
        if (address.startsWith("T") && address.length() == 34) {
            return true;
        }
        if (address.startsWith("41") && address.length() == 42) {
            return true;
        }
        if (address.length() == 40 && isHexAddress(address)) {
            return true;
        }
        return false;
    }

    /**
     * Hex.decode throws on input that is not hex, and this method turns that failure into false.
     */
    protected boolean isHexAddress(String address) {
        try {
            Hex.decode(address);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] getValue() {
        return Hex.decode(mAddress);
    }

    @Override
    public String getAddress() {
        return this.toChecksumAddress();
    }

    public String toChecksumAddress() {
        return TronBase58.encode58Check(getValue());
    }

    /**
     * Encodes the hex bytes as plain Base58 with no checksum appended, unlike the instance method,
     * which uses TronBase58.encode58Check.
     */
    public static String toChecksumAddress(String address) {
        return (Base58.encode(Hex.decode(address)));
    }

    private static boolean validateChecksum(String address) {
        String actualAddress = toChecksumAddress(address);
        return (actualAddress.equals(address));
    }

    public static boolean hasChecksum(String address) {
        return false;
    }

}
