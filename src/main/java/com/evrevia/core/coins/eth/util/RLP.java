/*
 * Encodes byte strings, non-negative numbers and lists of already encoded items into RLP. It also
 * decodes a message into a tree of RLPItem and RLPList. All encoders share header, which writes a
 * one-byte prefix for payloads under 56 bytes and a length-of-length prefix for longer ones.
 * Decoding walks the prefixes recursively and checks that each element's span stays inside its
 * parent.
 */
package com.evrevia.core.coins.eth.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Recursive Length Prefix encoding (Ethereum yellow paper, appendix B).
 */
public class RLP {
    /**
     * The prefix ranges are: 00–7f a single byte, 80–b7 a short string, b8–bf a long string, c0–f7
     * a short list, f8–ff a long list.
     */
    private static final int OFFSET_SHORT_ITEM = 0x80;
    private static final int OFFSET_LONG_ITEM = 0xb7;
    private static final int OFFSET_SHORT_LIST = 0xc0;
    private static final int OFFSET_LONG_LIST = 0xf7;
    /**
     * A 55-byte payload still takes the short form, 0x80 + 55 = 0xb7. At 56 bytes the length moves
     * into its own bytes.
     */
    private static final int SIZE_THRESHOLD = 56;

    /** null or empty encodes as the empty string 0x80; a single byte below 0x80 as itself. */
    public static byte[] encodeElement(byte[] srcData) {
        if (srcData == null || srcData.length == 0) {
            return new byte[]{(byte) OFFSET_SHORT_ITEM};
        }
        if (srcData.length == 1 && (srcData[0] & 0xff) < OFFSET_SHORT_ITEM) {
            return srcData;
        }
        // For example, 04 00 becomes 82 04 00.
        return Arrays.concatenate(header(srcData.length, OFFSET_SHORT_ITEM, OFFSET_LONG_ITEM), srcData);
    }

    public static byte[] encodeByte(byte singleByte) {
        // The mask turns negative bytes into 0–255, so (byte) 0x80 encodes as 81 80 and not as a
        // rejected negative.
        return encodeBigInteger(BigInteger.valueOf(singleByte & 0xff));
    }

    public static byte[] encodeLong(long value) {
        return encodeBigInteger(BigInteger.valueOf(value));
    }

    /** Minimal big-endian bytes; zero is the empty string. */
    public static byte[] encodeBigInteger(BigInteger value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("RLP cannot encode a negative number: " + value);
        }
        // Zero becomes 80. asUnsignedByteArray drops the sign byte, so 1024 becomes 82 04 00.
        return encodeElement(value.signum() == 0 ? null : BigIntegers.asUnsignedByteArray(value));
    }

    /** A list of already encoded elements. */
    public static byte[] encodeList(byte[]... elements) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] element : elements) {
            payload.write(element, 0, element.length);
        }
        return Arrays.concatenate(header(payload.size(), OFFSET_SHORT_LIST, OFFSET_LONG_LIST), payload.toByteArray());
    }

    /** Decodes every top-level element of msg into a list. */
    public static RLPList decode2(byte[] msg) {
        RLPList result = new RLPList();
        // The outer list carries the whole message as its data, and its elements are the message's
        // top-level items.
        result.setRLPData(msg);
        decodeInto(msg, 0, msg.length, result);
        return result;
    }

    private static void decodeInto(byte[] msg, int pos, int end, RLPList out) {
        while (pos < end) {
            int prefix = msg[pos] & 0xff;
            int headerLength;
            int length;
            if (prefix < OFFSET_SHORT_ITEM) {
                out.add(new RLPItem(new byte[]{msg[pos]}));
                pos++;
                continue;
            } else if (prefix <= OFFSET_LONG_ITEM) {
                headerLength = 1;
                // For example, prefix 0x83 is a three-byte string.
                length = prefix - OFFSET_SHORT_ITEM;
            } else if (prefix < OFFSET_SHORT_LIST) {
                // For example, prefix 0xb9 means the length sits in the next 2 bytes, giving a
                // 3-byte header.
                headerLength = 1 + prefix - OFFSET_LONG_ITEM;
                length = readLength(msg, pos + 1, headerLength - 1, end);
            } else if (prefix <= OFFSET_LONG_LIST) {
                headerLength = 1;
                length = prefix - OFFSET_SHORT_LIST;
            } else {
                headerLength = 1 + prefix - OFFSET_LONG_LIST;
                length = readLength(msg, pos + 1, headerLength - 1, end);
            }
            int next = pos + headerLength + length;
            // Catches a span past the parent's end, a negative length from a 4-byte length, and
            // int overflow of next.
            if (length < 0 || next > end || next < 0) {
                throw new IllegalArgumentException("RLP element at " + pos + " runs past the end of its data");
            }
            // A string keeps only its payload. A list keeps its full encoding, header included,
            // and its children are decoded from its own payload range.
            if (prefix < OFFSET_SHORT_LIST) {
                out.add(new RLPItem(Arrays.copyOfRange(msg, pos + headerLength, next)));
            } else {
                RLPList list = new RLPList();
                list.setRLPData(Arrays.copyOfRange(msg, pos, next));
                decodeInto(msg, pos + headerLength, next, list);
                out.add(list);
            }
            pos = next;
        }
    }

    private static int readLength(byte[] msg, int pos, int lengthOfLength, int end) {
        // At most 4 length bytes are read into an int, so prefixes such as 0xbf or 0xff, which
        // claim 8, are rejected.
        if (pos + lengthOfLength > end || lengthOfLength > 4) {
            throw new IllegalArgumentException("RLP length at " + pos + " is out of range");
        }
        int length = 0;
        for (int i = 0; i < lengthOfLength; i++) {
            length = (length << 8) | (msg[pos + i] & 0xff);
        }
        return length;
    }

    private static byte[] header(int length, int shortOffset, int longOffset) {
        if (length < SIZE_THRESHOLD) {
            return new byte[]{(byte) (shortOffset + length)};
        }
        // For example, a 60-byte string gets b8 3c, and a 100-byte list gets f8 64.
        byte[] lengthBytes = BigIntegers.asUnsignedByteArray(BigInteger.valueOf(length));
        return Arrays.concatenate(new byte[]{(byte) (longOffset + lengthBytes.length)}, lengthBytes);
    }
}
