package com.evrevia.core.coins.ripple;

import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.util.Arrays;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;

/**
 * Base58 in Ripple's alphabet: the Bitcoin algorithm (bitcoinj's {@link Base58}) with each digit written as the
 * Ripple character of the same value, so zero bytes lead as 'r'.
 */
public class B58 {
    /**
     * A character's index is its digit value, so both alphabets must keep 58 characters in
     * matching order; 'r' stands where '1' does.
     */
    private static final String RIPPLE = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz";
    private static final String BITCOIN = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    public String encodeToString(byte[] input) {
        return translate(Base58.encode(input), BITCOIN, RIPPLE);
    }

    /** The payload after the prefix, once the 4-byte double SHA-256 checksum and the prefix are checked. */
    public byte[] decodeChecked(String input, byte[] prefix) throws AddressMalformedException {
        byte[] decoded;
        try {
            // Characters outside the Ripple alphabet become '0', which bitcoinj rejects, so they
            // surface as AddressMalformedException.
            decoded = Base58.decode(translate(input, RIPPLE, BITCOIN));
        } catch (AddressFormatException e) {
            throw new AddressMalformedException(e.getMessage());
        }
        // Room for the prefix and the 4-byte checksum; exactly that much leaves an empty payload.
        if (decoded.length < prefix.length + 4) {
            throw new AddressMalformedException("too short");
        }
        byte[] data = Arrays.copyOfRange(decoded, 0, decoded.length - 4);
        byte[] checksum = Arrays.copyOfRange(HashUtil.doubleDigest(data), 0, 4);
        if (!Arrays.equals(checksum, Arrays.copyOfRange(decoded, data.length, decoded.length))) {
            throw new AddressMalformedException("bad checksum");
        }
        // Checked after the checksum, so a mistyped address reports a bad checksum first.
        if (!Arrays.equals(prefix, Arrays.copyOf(data, prefix.length))) {
            throw new AddressMalformedException("wrong version prefix");
        }
        return Arrays.copyOfRange(data, prefix.length, data.length);
    }

    /** Each character of from's alphabet as the one at its place in to's; others (invalid) as '0', never a digit. */
    private static String translate(String input, String from, String to) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int digit = from.indexOf(chars[i]);
            chars[i] = digit < 0 ? '0' : to.charAt(digit);
        }
        return new String(chars);
    }
}
