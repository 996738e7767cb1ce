package com.evrevia.core.coins.eth.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.bouncycastle.util.encoders.Hex;

public class ByteUtil {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** Hex without "0x"; "" for null. */
    public static String toHexString(byte[] data) {
        return data == null ? "" : Hex.toHexString(data);
    }

    /** Hex with or without "0x", odd length allowed; empty array for null. */
    public static byte[] fromHexString(String hex) {
        if (hex == null) return EMPTY_BYTE_ARRAY;
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        // An odd length is padded with a leading zero, so "abc" decodes as 0x0abc.
        if (hex.length() % 2 != 0) hex = "0" + hex;
        return Hex.decode(hex);
    }

    /** Unsigned big-endian value of the bytes; 0 for null or empty. */
    public static BigInteger bytesToBigInteger(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? BigInteger.ZERO : new BigInteger(1, bytes);
    }

    public static long byteArrayToLong(byte[] bytes) {
        // Only the low 64 bits are kept, so larger values wrap.
        return bytesToBigInteger(bytes).longValue();
    }

    /** Two's complement bytes without the leading sign byte (zero stays one 0x00 byte); null for null. */
    public static byte[] bigIntegerToBytes(BigInteger value) {
        if (value == null) return null;
        byte[] data = value.toByteArray();
        // toByteArray adds a 0x00 when the high bit is set. 255 gives {0x00, 0xff}, which becomes
        // {0xff}.
        if (data.length > 1 && data[0] == 0) {
            byte[] stripped = new byte[data.length - 1];
            System.arraycopy(data, 1, stripped, 0, stripped.length);
            return stripped;
        }
        return data;
    }

    /** Big-endian, always 8 bytes. */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
