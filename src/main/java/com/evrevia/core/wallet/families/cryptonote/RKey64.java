/*
 * Wraps a KeyV meant to hold 64 keys. deserialize always reads exactly SIZE keys, while fromJson
 * keeps however many the JSON array holds. serialize and toJson pass straight through to the KeyV.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

/** The 64 keys of one half of a Borromean range signature. */
public class RKey64 {
    private static final int SIZE = 64;

    private final KeyV mKeys;

    private RKey64(KeyV keys) {
        mKeys = keys;
    }

    public static RKey64 deserialize(ByteBuffer bb) {
        return new RKey64(KeyV.deserialize(bb, SIZE));
    }

    public static RKey64 fromJson(Json jo) {
        return new RKey64(KeyV.fromJson(jo));
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        mKeys.serialize(bos);
    }

    public Json toJson() {
        return mKeys.toJson();
    }
}
