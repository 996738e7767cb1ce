// Stands in for the Binance DEX Java SDK's Crypto: Bech32 addresses to their 20 bytes, bit regrouping, and the
// signature Binance Chain wants (ECDSA secp256k1 over SHA-256 of the message, low S, 64 bytes r || s).
package com.binance.dex.api.client.encoding;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;

public class Crypto {
    private Crypto() {
    }

    /** The bytes a Bech32 address carries; unchecked errors for a malformed one. */
    public static byte[] decodeAddress(String address) {
        byte[] values = org.bitcoinj.core.Bech32.decode(address).data;
        return convertBits(values, 0, values.length, 5, 8, false);
    }

    /** Regroups fromBits-bit values into toBits-bit ones, padding the last with zeros if pad. */
    public static byte[] convertBits(byte[] in, int inStart, int inLen, int fromBits, int toBits, boolean pad) {
        int acc = 0;
        int bits = 0;
        int maxv = (1 << toBits) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = inStart; i < inStart + inLen; i++) {
            int value = in[i] & 0xff;
            if ((value >>> fromBits) != 0) {
                throw new IllegalArgumentException("invalid data range: " + value);
            }
            acc = (acc << fromBits) | value;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((acc >>> bits) & maxv);
            }
        }
        if (pad) {
            if (bits > 0) {
                out.write((acc << (toBits - bits)) & maxv);
            }
        } else if (bits >= fromBits || ((acc << (toBits - bits)) & maxv) != 0) {
            throw new IllegalArgumentException("invalid padding");
        }
        return out.toByteArray();
    }

    public static byte[] sign(byte[] message, ECKey key) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
        ECKey.ECDSASignature signature = key.sign(Sha256Hash.wrap(hash));
        byte[] result = new byte[64];
        System.arraycopy(Utils.bigIntegerToBytes(signature.r, 32), 0, result, 0, 32);
        System.arraycopy(Utils.bigIntegerToBytes(signature.s, 32), 0, result, 32, 32);
        return result;
    }
}
