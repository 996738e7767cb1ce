package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bitcoinj.core.ECKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * Ethereum account address: the last 20 bytes of the Keccak-256 hash of the 64-byte public key.
 * Kept as "0x" + 40 lower-case hex digits; a mixed-case input must carry a valid EIP-55 checksum.
 */
public class EthAddress extends AbstractAddress {
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^(0x)?[0-9a-fA-F]{40}$");

    public EthAddress(CoinType type, String address) throws AddressMalformedException {
        if (address == null || !ADDRESS_PATTERN.matcher(address).matches()) {
            throw new AddressMalformedException("Address " + address + " is not a valid " + EthAddress.class);
        }
        String hex = address.startsWith("0x") ? address.substring(2) : address;
        String lower = hex.toLowerCase(Locale.ROOT);
        // Only mixed-case input is checked against EIP-55. All-lower or all-upper hex carries no
        // checksum and is accepted as it stands.
        if (!hex.equals(lower) && !hex.equals(hex.toUpperCase(Locale.ROOT)) && !hex.equals(checksummed(lower))) {
            throw new AddressMalformedException("Address " + address + " has a wrong EIP-55 checksum");
        }
        mCoinType = type;
        mAddress = "0x" + lower;
    }

    /** The address of a secp256k1 key (compressed or not). */
    public static EthAddress from(CoinType type, ECKey key) {
        byte[] pub = key.getPubKeyPoint().getEncoded(false);
        try {
            // The uncompressed encoding is 65 bytes with a leading format byte; dropping it leaves
            // the 64-byte public key to hash. sha3omit12 keeps the last 20 of the 32 hash bytes.
            return new EthAddress(type, Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length))));
        } catch (AddressMalformedException e) {
            // The hex of those 20 bytes is always 40 digits, so the constructor's pattern matches.
            throw new IllegalStateException(e); // 20 bytes of hex always form an address
        }
    }

    /** EIP-55: upper-case the letters whose nibble in keccak(lower-case hex) is 8 or more. */
    private static String checksummed(String lowerHex) {
        byte[] hash = HashUtil.sha3(lowerHex.getBytes(StandardCharsets.US_ASCII));
        StringBuilder out = new StringBuilder(lowerHex.length());
        for (int i = 0; i < lowerHex.length(); i++) {
            // Two hex digits share one hash byte. An even index takes the high nibble and an odd
            // index the low one, so digit 5 reads the low nibble of hash[2].
            int nibble = (hash[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xf;
            char c = lowerHex.charAt(i);
            out.append(nibble >= 8 ? Character.toUpperCase(c) : c);
        }
        return out.toString();
    }

    /** 40 hex digits, no 0x. */
    public String getHexString() {
        return mAddress.substring(2);
    }

    @Override
    public byte[] getValue() {
        return Hex.decode(getHexString());
    }

    /** With 0x. */
    @Override
    public String toString() {
        return mAddress;
    }
}
