package com.evrevia.core.coins.nem;

import java.nio.charset.StandardCharsets;

/**
 * RFC 4648 Base32 with the original (upper case) alphabet, as NEM addresses use it.
 */
public class Base32 {
    private static final org.apache.commons.codec.binary.Base32 CODEC = new org.apache.commons.codec.binary.Base32();

    public static String encodeOriginal(byte[] bytes) {
        return CODEC.encodeToString(bytes);
    }

    /** @throws IllegalArgumentException for characters outside the alphabet or a length no bytes encode to */
    public static byte[] decode(String encoded) {
        // Padding is stripped only for the checks; the codec decodes the original string.
        String unpadded = encoded.replaceAll("=+$", "");
        int tail = unpadded.length() % 8;
        // Base32 packs 5 bytes into 8 characters, and a remainder of 1, 3 or 6 characters matches
        // no whole byte count. Lower case is rejected.
        if (!unpadded.matches("[A-Z2-7]*") || tail == 1 || tail == 3 || tail == 6) {
            throw new IllegalArgumentException("Not RFC 4648 Base32: " + encoded);
        }
        return CODEC.decode(encoded.getBytes(StandardCharsets.US_ASCII));
    }
}
