/*
 * Stand-in for java-tron's org.tron.common.utils.Base58 (java-tron is not served on Maven Central): the Bitcoin
 * alphabet, as bitcoinj encodes it.
 */
package org.tron.common.utils;

public class Base58 {
    public static String encode(byte[] input) {
        return org.bitcoinj.core.Base58.encode(input);
    }
}
