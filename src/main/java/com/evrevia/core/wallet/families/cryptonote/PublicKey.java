/*
 * A public key held by the Bytes32 base; fromJson turns a hex JSON string into bytes through Utils
 * before building it.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.nio.ByteBuffer;

import mjson.Json;

public class PublicKey extends Bytes32 {
    public PublicKey(byte[] bytes) {
        super(bytes);
    }

    public PublicKey(ByteBuffer buffer) {
        super(buffer);
    }

    public static PublicKey fromJson(Json jo) {
        return new PublicKey(Utils.toByteArray(jo.asString()));
    }
}
