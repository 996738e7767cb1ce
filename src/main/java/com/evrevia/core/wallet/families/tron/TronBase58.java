package com.evrevia.core.wallet.families.tron;

import java.util.Arrays;

import org.bitcoinj.core.Base58;

/**
 * Tron's base58check: the 21 address bytes (0x41 and the account id) and the first 4 bytes of their double
 * SHA-256, in the Bitcoin alphabet.
 */
public class TronBase58 {
    private static final int ADDRESS_LENGTH = 21;
    private static final byte ADDRESS_PREFIX = 0x41;

    public static String encode58Check(byte[] input) {
        // The first byte goes in as the version and the rest as the payload. A 21-byte address
        // becomes 25 bytes (with the 4-byte checksum) before base58. The input must not be empty.
        return Base58.encodeChecked(input[0] & 0xff, Arrays.copyOfRange(input, 1, input.length));
    }

    /** The address bytes of a base58check Tron address; throws if the checksum, length or prefix is wrong. */
    public static byte[] decodeFromBase58Check(String input) {
        // decodeChecked removes the checksum and throws if it does not match.
        byte[] address = Base58.decodeChecked(input);
        // A valid checksum alone is not enough. Only 21 bytes starting with the 0x41 prefix count
        // as a Tron address.
        if (address.length != ADDRESS_LENGTH || address[0] != ADDRESS_PREFIX) {
            throw new IllegalArgumentException("not a Tron address: " + input);
        }
        return address;
    }
}
