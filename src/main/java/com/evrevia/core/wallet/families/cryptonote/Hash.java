/*
 * A hash held by the Bytes32 base, built from bytes, a hex string or a buffer; fromJson passes a
 * JSON string to the hex constructor.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.nio.ByteBuffer;

import mjson.Json;

public class Hash extends Bytes32 {
    public Hash(byte[] bytes) {
        super(bytes);
    }

    public Hash(String hex) {
        super(hex);
    }

    public Hash(ByteBuffer buffer) {
        super(buffer);
    }

    public static Hash fromJson(Json jo) {
        return new Hash(jo.asString());
    }
}
