/*
 * Static helpers for the binary encoding used by the transaction classes: base-128 varints, single
 * bytes, little-endian 32-bit integers and raw byte runs, read from a ByteBuffer or written to a
 * ByteArrayOutputStream, plus hex conversion for JSON. The deserialize helpers advance the buffer
 * position, while the ByteBuffer hex and copy helpers read through a slice and leave it unchanged.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    public static long deserializeVarInt(ByteBuffer bb, int bits) throws Error.VarIntOverflowException {
        // Each byte adds its low 7 bits at the next shift, least significant first, and a clear
        // top bit ends the value. bits is the remaining budget, so with 32 a fifth byte that still
        // has its top bit set drives it to -3 and throws. For example, 0xAC 0x02 gives 44 + (2 <<
        // 7) = 300.
        long res = 0;
        int shift = 0;

        while (bits > 0) {
            long b = bb.get() & 0xff;
            res |= (b & ((1 << 7) - 1)) << shift;
            if ((b & (1L << 7)) == 0) {
                break;
            }
            bits -= 7;
            shift += 7;
        }

        if (bits < 0) {
            throw new Error.VarIntOverflowException("Varint exceeded allowed bit range");
        }

        return res;
    }

    public static void serializeVarInt(ByteArrayOutputStream bos, long value) {
        // Emits 7 bits per byte and sets the top bit while more remain. 300 gives 0xAC 0x02 and 0
        // gives one zero byte; because of the unsigned shift, negative values take ten bytes.
        do {
            int bits = (int) (value & ((1 << 7) - 1));
            value >>>= 7;
            if (value != 0) {
                bits |= (1 << 7);
            }
            bos.write(bits);
        } while (value != 0);
    }

    public static byte[] deserializeBytes2(ByteBuffer bb, int len) {
        byte[] res = new byte[len];
        bb.get(res);
        return res;
    }

    public static int deserializeUInt8(ByteBuffer bb) {
        return bb.get() & 0xff;
    }

    public static void serializeUInt8(ByteArrayOutputStream bos, int b) {
        bos.write(b & 0xff);
    }

    public static void serializeBytes(ByteArrayOutputStream bos, ByteBuffer bb) throws IOException {
        bos.write(toByteArray(bb));
    }

    public static void serializeBytes(ByteArrayOutputStream bos, byte[] b) throws IOException {
        bos.write(b);
    }

    public static String toHex(byte[] data, int shorten) {
        int minLenBytes = data.length * 2;
        // Signum 1 reads the bytes as unsigned, and the leading zeros that BigInteger drops are
        // restored by padding to two digits per byte, so {0x00, 0x0f} becomes "000f".
        String st = new BigInteger(1, data).toString(16);

        while (st.length() < minLenBytes) {
            st = "0" + st;
        }
        if (shorten > 0 && st.length() > shorten) {
            st = st.substring(0, shorten) + "...";
        }

        return st;
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0);
    }

    public static String toHex(ByteBuffer bb, int shorten) {
        byte[] bytes = new byte[bb.remaining()];
        bb.slice().get(bytes);
        return toHex(bytes, shorten);
    }

    public static String toHex(ByteBuffer bb) {
        byte[] bytes = new byte[bb.remaining()];
        bb.slice().get(bytes);
        return toHex(bytes, 0);
    }

    public static ByteBuffer toBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        // Each pair of hex digits becomes one byte, with the high digit first.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return ByteBuffer.wrap(data);
    }

    public static byte[] toByteArray(ByteBuffer bb) {
        byte[] bytes = new byte[bb.remaining()];
        bb.slice().get(bytes);
        return bytes;
    }

    public static byte[] toByteArray(String hex) {
        return toByteArray(toBytes(hex));
    }

    public static byte[] copy(byte[] src) {
        byte[] dst = new byte[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    public static ByteBuffer deserializeBytes(ByteBuffer bb, int len) {
        // Unlike deserializeBytes2, this returns a view that shares the source's content rather
        // than a copy, then moves the source position past it.
        ByteBuffer res = bb.slice();
        res.limit(len);
        bb.position(bb.position() + len);
        return res;
    }

    public static String repeat(String st, int count) {
        StringBuffer res = new StringBuffer();

        while (count > 0) {
            res.append(st);
            count -= 1;
        }

        return res.toString();
    }

    public static int deserializeUInt32(ByteBuffer bb) {
        int v = bb.getInt();
        // getInt follows the buffer's byte order, so reversing the bytes for a big-endian buffer
        // yields the little-endian reading of the four bytes either way.
        return bb.order() == ByteOrder.LITTLE_ENDIAN ? v : Integer.reverseBytes(v);
    }

    public static void serializeUInt32(ByteArrayOutputStream bos, int b) throws IOException {
        bos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b).array());
    }

    public static byte[] subBytes(byte[] src, int pos, int size) {
        byte[] res = new byte[size];
        System.arraycopy(src, pos, res, 0, size);
        return res;
    }
}
