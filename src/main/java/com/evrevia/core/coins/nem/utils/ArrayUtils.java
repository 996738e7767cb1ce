package com.evrevia.core.coins.nem.utils;

import com.google.common.primitives.Bytes;

public class ArrayUtils {

    /** The arrays one after the other. */
    public static byte[] concat(byte[]... arrays) {
        // Guava's Bytes.concat; with no arrays the result is empty.
        return Bytes.concat(arrays);
    }
}
