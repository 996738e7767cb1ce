/*
 * Returns random ints and byte arrays, where n is the byte count, from one shared static
 * SecureRandom.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.security.SecureRandom;

public class Random {
    private static final SecureRandom sRandom = new SecureRandom();

    public static int generate_random_int_not_thread_safe() {
        return sRandom.nextInt();
    }

    public static byte[] generate_random_bytes_not_thread_safe(int n) {
        byte[] res = new byte[n];
        sRandom.nextBytes(res);
        return res;
    }
}
