package com.evrevia.core.coins.nem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * NEM's (NIS1) binary serialization: little-endian 32 and 64 bit numbers; byte arrays and strings as a 32 bit
 * length and the bytes (a null array as length 0xFFFFFFFF).
 */
public class BinarySerializer implements AutoCloseable {
    /**
     * As an int this is -1; writeInt emits it as the four bytes FF FF FF FF.
     */
    private static final int NULL_BYTES_SENTINEL = 0xFFFFFFFF;

    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    public void writeInt(int value) {
        writeLittleEndian(value, 4);
    }

    public void writeLong(long value) {
        writeLittleEndian(value, 8);
    }

    public void writeBytes(byte[] bytes) {
        if (bytes == null) {
            writeInt(NULL_BYTES_SENTINEL);
        } else {
            writeInt(bytes.length);
            mStream.write(bytes, 0, bytes.length);
        }
    }

    public void writeString(String value) {
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBytes() {
        return mStream.toByteArray();
    }

    @Override
    public void close() {
        mStream.reset();
    }

    private void writeLittleEndian(long value, int size) {
        for (int i = 0; i < size; i++) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so 0x01020304 with size 4
            // comes out as 04 03 02 01.
            mStream.write((int) (value >>> (8 * i)));
        }
    }
}
