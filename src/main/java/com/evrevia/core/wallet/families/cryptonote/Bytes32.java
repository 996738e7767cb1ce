/*
 * Wraps a fixed 32-byte key with value equality and hashing. It also offers static helpers that
 * compare raw byte arrays, either as unsigned big-endian values from the first byte or as
 * little-endian values from the last.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.google.common.primitives.UnsignedBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

import mjson.Json;

public class Bytes32 implements Serializable {
    private final byte[] data;

    public byte[] toByteArray() {
        return Utils.copy(data);
    }

    public String toHex() {
        return Utils.toHex(data);
    }

    /**
     * Copies the first 32 bytes; a shorter array throws, and bytes past 32 are ignored.
     */
    public Bytes32(byte[] bytes) {
        data = new byte[32];
        System.arraycopy(bytes, 0, data, 0, 32);
    }

    /**
     * Takes the next 32 bytes and moves the buffer's position past them.
     */
    public Bytes32(ByteBuffer buffer) {
        data = Utils.toByteArray(buffer.slice().limit(32));
        buffer.position(buffer.position() + 32);
    }

    public Bytes32(String hex) {

        data = new byte[32];
        System.arraycopy(Utils.toByteArray(hex), 0, data, 0, 32);
    }

    public Bytes32 copy() {
        return new Bytes32(data);
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (o instanceof Bytes32) {
            return Arrays.equals(data, ((Bytes32) o).data);
        }
        if (o instanceof Hash) {
            return Arrays.equals(data, ((Bytes32) o).data);
        }
        if (o instanceof byte[]) {
            return Arrays.equals(data, (byte[]) o);
        }
        if (o instanceof ByteBuffer) {
            return Arrays.equals(data, Utils.toByteArray((ByteBuffer) o));
        }
        return false;
    }

    public Json toJson() {
        return Json.make(Utils.toHex(data));
    }

    public static Bytes32 fromJson(Json jo) {
        byte[] data = Utils.toByteArray(jo.asString());
        return new Bytes32(data);
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeBytes(bos, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Returns the internal array itself, so writes to it change this instance.
     */
    public byte[] get() {
        return data;
    }

    public static byte[] ZERO() {
        return new byte[32];
    }

    /**
     * Compares bytes as unsigned values from index 0; a shorter prefix sorts first, so arrays of
     * different lengths are never equal under eq.
     */
    public static int compare(byte[] t1, byte[] t2) {
        return UnsignedBytes.lexicographicalComparator().compare(t1, t2);
    }

    /**
     * Treats the arrays as little-endian, scanning from the last and most significant byte. t2
     * must be at least as long as t1.
     */
    public static int compareLE(byte[] t1, byte[] t2) {
        for (int i = t1.length-1; i >= 0; i--) {
            if ((t1[i] & 0xff) < (t2[i] & 0xff)) {
                return -1;
            }
            if ((t1[i] & 0xff) > (t2[i] & 0xff)) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean eq(byte[] t1, byte[] t2) {
        return compare(t1, t2) == 0;
    }
}
