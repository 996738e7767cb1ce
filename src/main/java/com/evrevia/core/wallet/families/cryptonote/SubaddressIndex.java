package com.evrevia.core.wallet.families.cryptonote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SubaddressIndex {
    private final int mMajor;
    private final int mMinor;

    public SubaddressIndex(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public boolean isZero() {
        return mMajor == 0 && mMinor == 0;
    }

    /** major and minor as two little-endian uint32, as hashed for subaddress keys. */
    public byte[] serialize() {
        // For major 1 and minor 2 this gives 01 00 00 00 02 00 00 00; a negative int is written as
        // its unsigned 32-bit form.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(mMajor).putInt(mMinor).array();
    }
}
