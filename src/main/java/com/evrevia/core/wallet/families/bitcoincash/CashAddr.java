/*
 * Parses and formats cashaddr strings. Parsing goes in steps: check the case, strip or check the
 * prefix, map each character to a 5-bit value, verify the checksum over prefix plus data, drop the
 * 8 checksum symbols, regroup the 5-bit symbols into bytes, then validate the version byte to pick
 * P2PKH or P2SH. toString runs the reverse path: it regroups the version byte and hash into 5-bit
 * symbols, computes the checksum over 8 zero placeholders, and appends the prefix, ':', the
 * payload and the checksum characters. polymod and convertBits serve both directions.
 */
package com.evrevia.core.wallet.families.bitcoincash;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.BitCashFamily;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.bitcoinj.core.AddressFormat;
import org.bitcoinj.core.AddressScript;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.script.Script.ScriptType;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;

/**
 * A Bitcoin Cash cashaddr address of a 160-bit hash (P2PKH or P2SH): "prefix:" and base32 of the version byte and
 * the hash, with the 40-bit BCH-code checksum. The prefix is the coin's address prefix.
 */
public class CashAddr implements AddressScript {
    /**
     * A character's index in this 32-character string is its 5-bit value.
     */
    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    /**
     * 8 symbols of 5 bits make a 40-bit checksum.
     */
    private static final int CHECKSUM_LENGTH = 8;
    /**
     * Type codes sit in bits 3-6 of the version byte.
     */
    private static final int TYPE_P2PKH = 0;
    private static final int TYPE_P2SH = 1;

    private final CoinType mType;
    private final ScriptType mScriptType;
    private final byte[] mHash;

    public CashAddr(CoinType type, ScriptType scriptType, byte[] hash) {
        checkArgument(scriptType == ScriptType.P2PKH || scriptType == ScriptType.P2SH,
                "Cash addresses are P2PKH or P2SH, not " + scriptType);
        checkArgument(hash.length == 20, "Hash of " + hash.length + " bytes instead of 20");
        mType = checkNotNull(type);
        mScriptType = scriptType;
        mHash = hash.clone();
    }

    /** Accepts the address with or without its prefix, all in lower or all in upper case. */
    public static CashAddr from(BitCashFamily type, String address) throws AddressMalformedException {
        String prefix = type.getAddressPrefix();
        String lower = address.toLowerCase(Locale.ROOT);
        // Everything after this point uses the lowered form, so an all-upper-case address parses
        // the same as an all-lower-case one.
        if (!address.equals(lower) && !address.equals(address.toUpperCase(Locale.ROOT))) {
            throw new AddressMalformedException("Mixed case in " + address);
        }
        String payload = lower;
        int colon = lower.indexOf(':');
        // Without a colon, the coin's own prefix is assumed. An address from another prefix then
        // fails the checksum instead of the prefix check.
        if (colon >= 0) {
            if (!lower.substring(0, colon).equals(prefix)) {
                throw new AddressMalformedException("Not a " + prefix + " address: " + address);
            }
            payload = lower.substring(colon + 1);
        }
        if (payload.length() <= CHECKSUM_LENGTH) {
            throw new AddressMalformedException("Too short: " + address);
        }
        byte[] data = new byte[payload.length()];
        for (int i = 0; i < data.length; i++) {
            int value = CHARSET.indexOf(payload.charAt(i));
            if (value < 0) {
                throw new AddressMalformedException("Invalid character '" + payload.charAt(i) + "' in " + address);
            }
            data[i] = (byte) value;
        }
        // Run over the data including its checksum symbols, the value is 0 only when the checksum
        // matches.
        if (polymod(prefix, data) != 0) {
            throw new AddressMalformedException("Bad checksum: " + address);
        }
        // A valid payload holds 42 symbols. Dropping the 8 checksum symbols leaves 34 symbols, or
        // 170 bits. That regroups into 21 bytes with 2 leftover bits, which must be zero.
        byte[] bytes = convertBits(Arrays.copyOf(data, data.length - CHECKSUM_LENGTH), 5, 8, false);
        // The 0x87 mask requires bit 7 to be zero and the size code in bits 0-2 to be 0, meaning a
        // 160-bit hash.
        if (bytes.length != 21 || (bytes[0] & 0x87) != 0) {
            throw new AddressMalformedException("Not a 160-bit hash address: " + address);
        }
        // For example, version byte 0x08 shifted right by 3 gives 1, which is P2SH.
        int addressType = bytes[0] >> 3 & 0x0f;
        ScriptType scriptType;
        if (addressType == TYPE_P2PKH) {
            scriptType = ScriptType.P2PKH;
        } else if (addressType == TYPE_P2SH) {
            scriptType = ScriptType.P2SH;
        } else {
            throw new AddressMalformedException("Unknown address type " + addressType + ": " + address);
        }
        return new CashAddr(type, scriptType, Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    /** The BCH code of the prefix (lower 5 bits of each character), a separator and the 5-bit data. */
    private static long polymod(String prefix, byte[] data) {
        // Starts at 1 and XORs 1 at the end, so a valid code and checksum come out as 0.
        long c = 1;
        for (int i = 0; i < prefix.length(); i++) {
            c = polymodStep(c, prefix.charAt(i) & 0x1f);
        }
        // A zero symbol separates the prefix from the data.
        c = polymodStep(c, 0);
        for (byte d : data) {
            c = polymodStep(c, d);
        }
        return c ^ 1;
    }

    private static long polymodStep(long c, int d) {
        // Bits 35-39 of the 40-bit value decide which constants are XORed in after the shift.
        long c0 = c >>> 35;
        // Keeping only the low 35 bits before shifting by 5 keeps the value within 40 bits.
        c = (c & 0x07ffffffffL) << 5 ^ d;
        if ((c0 & 0x01) != 0) c ^= 0x98f2bc8e61L;
        if ((c0 & 0x02) != 0) c ^= 0x79b76d99e2L;
        if ((c0 & 0x04) != 0) c ^= 0xf33e5fb3c4L;
        if ((c0 & 0x08) != 0) c ^= 0xae2eabe2a8L;
        if ((c0 & 0x10) != 0) c ^= 0x1e4f43e470L;
        return c;
    }

    private static byte[] convertBits(byte[] in, int fromBits, int toBits, boolean pad) throws AddressMalformedException {
        int acc = 0;
        int bits = 0;
        int maxValue = (1 << toBits) - 1;
        // Masking to fromBits+toBits-1 bits keeps the accumulator from overflowing an int.
        int maxAcc = (1 << fromBits + toBits - 1) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : in) {
            acc = (acc << fromBits | b & 0xff) & maxAcc;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write(acc >> bits & maxValue);
            }
        }
        if (pad) {
            // With padding, the last partial group is left-aligned and filled with zeros.
            if (bits > 0) out.write(acc << toBits - bits & maxValue);
        } else if (bits >= fromBits || (acc << toBits - bits & maxValue) != 0) {
            throw new AddressMalformedException("Bad padding");
        }
        return out.toByteArray();
    }

    @Override
    public ScriptType getScriptType() {
        return mScriptType;
    }

    /** The version byte: type in bits 3-6, size code 0 (160 bits). */
    @Override
    public int getVersion() {
        // P2PKH gives 0 and P2SH gives 8.
        return (mScriptType == ScriptType.P2PKH ? TYPE_P2PKH : TYPE_P2SH) << 3;
    }

    @Override
    public byte[] getValue() {
        return mHash.clone();
    }

    @Override
    public NetworkParameters getParameters() {
        return mType;
    }

    @Override
    public AddressFormat getAddressFormat() {
        return AddressFormat.CASHADDR;
    }

    @Override
    public String toString() {
        String prefix = mType.getAddressPrefix();
        byte[] versionAndHash = new byte[1 + mHash.length];
        versionAndHash[0] = (byte) getVersion();
        System.arraycopy(mHash, 0, versionAndHash, 1, mHash.length);
        byte[] payload;
        try {
            // The padded direction never reaches the padding check. 21 bytes, or 168 bits, become
            // 34 symbols, with the last one padded by 2 zero bits.
            payload = convertBits(versionAndHash, 8, 5, true);
        } catch (AddressMalformedException e) {
            throw new IllegalStateException(e);
        }
        // The 8 zero placeholder symbols make polymod return the checksum value that belongs in
        // their place.
        long checksum = polymod(prefix, Arrays.copyOf(payload, payload.length + CHECKSUM_LENGTH));
        StringBuilder sb = new StringBuilder(prefix).append(':');
        for (byte b : payload) {
            sb.append(CHARSET.charAt(b));
        }
        for (int i = 0; i < CHECKSUM_LENGTH; i++) {
            // The checksum is written most significant symbol first: i=0 takes bits 35-39.
            sb.append(CHARSET.charAt((int) (checksum >>> 5 * (CHECKSUM_LENGTH - 1 - i) & 0x1f)));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CashAddr)) return false;
        CashAddr other = (CashAddr) o;
        // The coin is part of equality, so the same hash under two coins gives unequal addresses.
        return mType.equals(other.mType) && mScriptType == other.mScriptType && Arrays.equals(mHash, other.mHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mScriptType, Arrays.hashCode(mHash));
    }
}
