/*
 * Converts between bytes and a block-wise Base58 text form: every 8 bytes become a fixed-width
 * group of 11 characters, and a shorter final block gets its own width from the length tables.
 * decode reverses encode and rejects unknown characters, blocks that overflow their byte width,
 * and final block lengths the table marks as -1.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Base58 {

    static String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    /**
     * Indexed by the number of characters in a final partial block, giving its byte length; -1
     * marks counts that no byte length encodes.
     */
    static int[] LENGTHS_TO_BYTES = new int[] {0, -1, 1, 2, -1, 3, 4, 5, -1, 6, 7, 8};
    /**
     * Indexed by byte count, giving the character width a block is left-padded to.
     */
    static int[] BYTES_TO_LENGTHS = new int[] {0, 2, 3, 5, 6, 7, 9, 10, 11};
    static BigInteger ALPHABET_LENGTH = BigInteger.valueOf(ALPHABET.length());
    /**
     * Filled once by the static block, mapping each alphabet character to its digit value.
     */
    static Map<Character, BigInteger> charMap = new HashMap<>();
    static int FULL_BLOCK_SIZE = 11;

    static {
        for (int i = 0; i < ALPHABET.length(); i++) {
            charMap.put(ALPHABET.charAt(i), BigInteger.valueOf(i));
        }
    }

    public static byte[] decode(String input) throws Error.Base58Error {
        int len = 0;
        BigInteger decoded = BigInteger.ZERO;
        BigInteger block = BigInteger.ZERO;
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            BigInteger digit = charMap.get(c);
            if (digit == null) {
                throw new Error.InvalidChar("'" + c + "' position: " + i);
            }
            block = block.multiply(ALPHABET_LENGTH).add(digit);
            count++;
            if (count == FULL_BLOCK_SIZE) {
                // A full block must fit in 64 bits, that is 8 bytes, or decoding fails at this
                // character.
                if (block.shiftRight(64).compareTo(BigInteger.ZERO) > 0) {
                    throw new Error.Overflow("overflow error position: " + i);
                }
                decoded = decoded.shiftLeft(64).add(block);
                len += 8;
                block = BigInteger.ZERO;
                count = 0;
            }
        }

        // Leftover characters form a partial block whose byte length comes from LENGTHS_TO_BYTES.
        if (count > 0) {
            int partLen = LENGTHS_TO_BYTES[count];
            if (partLen == -1) {
                throw new Error.InvalidBlockLength("invalid chars remaining: " + count);
            }
            if (block.compareTo(BigInteger.ONE.shiftLeft(partLen * 8)) >= 0) {
                throw new Error.Overflow("overflow error in chars remaining: " + count);
            }
            decoded = decoded.shiftLeft(partLen * 8).add(block);
            len += partLen;
        }

        byte[] data = new byte[len];

        // toByteArray gives the minimal signed big-endian form. It can be one sign byte longer
        // than len, or shorter when the leading bytes are zero, so the copy below right-aligns it.
        // Empty input gives an empty array.
        byte[] val = decoded.toByteArray();
        // drop the sign byte that toByteArray may prepend
        if (val.length > len) {
            val = Arrays.copyOfRange(val, val.length - len, val.length);
        }

        System.arraycopy(val, 0, data, len - val.length, val.length);

        return data;
    }

    /**
     * Reads len bytes from the buffer, advancing its position, as an unsigned big-endian number,
     * and emits its digits most significant first.
     */
    public static String encode_partial(ByteBuffer buffer, int len) {
        byte[] bytes = new byte[len];
        buffer.get(bytes, 0, len);
        BigInteger value = new BigInteger(1, bytes);
        String result = "";
        while (value.compareTo(BigInteger.ZERO) > 0) {
            int index = value.mod(ALPHABET_LENGTH).intValue();
            result = ALPHABET.charAt(index) + result;
            value = value.divide(ALPHABET_LENGTH);
        }
        while (result.length() < BYTES_TO_LENGTHS[len]) {
            result =  ALPHABET.charAt(0) + result; // pad with leading zeros
        }
        return result;
    }

    /**
     * An empty array gives an empty string.
     */
    public static String encode(byte[] data) {
        String res = "";
        ByteBuffer bb = ByteBuffer.wrap(data);
        int i = 0;
        while (i + 8 <= data.length) {
            res = res + encode_partial(bb, 8);
            i += 8;
        }
        if (i < data.length) {
            res = res + encode_partial(bb, data.length - i);
        }
        return res;
    }
}
