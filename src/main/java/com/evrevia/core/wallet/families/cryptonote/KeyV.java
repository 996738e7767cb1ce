/*
 * Holds a list of keys and converts it to and from JSON, as an array of hex strings, and the
 * binary form. In the binary form the keys are written back to back with no length prefix, so the
 * reader must be told how many to read.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;

/** A vector of 32-byte keys, serialized without its count. */
public class KeyV {
    public List<byte[]> m;

    public Json toJson() {
        Json ja = Json.array();
        for (byte[] k : m) {
            ja.add(Utils.toHex(k));
        }
        return ja;
    }

    public static KeyV fromJson(Json ja) {
        KeyV res = new KeyV();
        res.m = new ArrayList<>();
        for (Json k : ja.asJsonList()) {
            res.m.add(Utils.toByteArray(k.asString()));
        }
        return res;
    }

    /**
     * The caller supplies n from context, such as 64 in RKey64 or mixin + 1 for a CLSAG; each key
     * takes Constants.KEY_LEN bytes.
     */
    public static KeyV deserialize(ByteBuffer bb, int n) {
        KeyV res = new KeyV();
        res.m = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            res.m.add(Utils.deserializeBytes2(bb, Constants.KEY_LEN));
        }
        return res;
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        for (byte[] k : m) {
            Utils.serializeBytes(bos, k);
        }
    }
}
