/*
 * Wraps 32 bytes as a curve point, and builds one from a JSON string only when Crypto.check_key
 * accepts the bytes.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.nio.ByteBuffer;

import mjson.Json;

public class ECPoint extends Bytes32 {
    public ECPoint(byte[] d) {
        super(d);
    }

    public ECPoint(ByteBuffer d) {
        super(d);
    }

    public static ECPoint fromJson(Json jo) {
        byte[] data = Utils.toByteArray(jo.asString());
        // Bytes that fail the check give null rather than an exception.
        if (!Crypto.check_key(data))
            return null;
        return new ECPoint(data);
    }
}
