// Stands in for the Binance DEX Java SDK's MessageType: the amino type prefixes of Binance Chain's messages.
package com.binance.dex.api.client.encoding.message;

import org.bouncycastle.util.encoders.Hex;

public enum MessageType {
    Send("2A2C87FA"), NewOrder("CE6DC043"), StdTx("F0625DEE"), PubKey("EB5AE987"), StdSignature(null);

    private final byte[] mPrefix;

    MessageType(String prefix) {
        mPrefix = prefix != null ? Hex.decode(prefix) : null;
    }

    public byte[] getTypePrefixBytes() {
        return mPrefix != null ? mPrefix.clone() : null;
    }
}
