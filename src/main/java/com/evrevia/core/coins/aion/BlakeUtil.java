/*
 * Hashes bytes with Blake2b to a 32-byte digest through HashUtil.
 */
package com.evrevia.core.coins.aion;

import com.evrevia.core.coins.eth.crypto.HashUtil;

import org.bouncycastle.crypto.digests.Blake2bDigest;

public class BlakeUtil {

    /** Blake2b with a 256-bit output. */
    public static byte[] blake256(byte[] input) {
        return HashUtil.digest(new Blake2bDigest(256), input);
    }
}
