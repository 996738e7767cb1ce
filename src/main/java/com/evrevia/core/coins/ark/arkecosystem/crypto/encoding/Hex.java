package com.evrevia.core.coins.ark.arkecosystem.crypto.encoding;

/** Lower-case hex of bytes, as ARK writes keys, signatures and ids. */
public class Hex {
    public static String encode(byte[] data) {
        // Bouncy Castle writes lower-case hex with no "0x" prefix.
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static byte[] decode(String hex) {
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
