// Stands in for the Binance DEX Java SDK's Bech32 (BIP-173): bitcoinj's codec under the SDK's name.
package com.binance.dex.api.client.encoding;

public class Bech32 {
    private Bech32() {
    }

    /** The Bech32 string of a human-readable part and 5-bit values. */
    public static String encode(String hrp, byte[] values) {
        return org.bitcoinj.core.Bech32.encode(hrp, values);
    }
}
