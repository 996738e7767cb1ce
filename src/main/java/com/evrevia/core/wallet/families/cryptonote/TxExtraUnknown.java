/*
 * Keeps an extra-field entry of unrecognised type as raw bytes: deserialize takes everything left
 * in the buffer, and serialize writes those bytes back unchanged with no tag or length added.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraUnknown extends TxExtraField {
    byte[] data;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraUnknown");
        jo.set("data", Utils.toHex(data));
        return jo;
    }

    public static TxExtraUnknown deserialize(ByteBuffer bb) {
        TxExtraUnknown res = new TxExtraUnknown();
        res.data = Utils.deserializeBytes2(bb, bb.remaining());
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeBytes(bos, data);
    }
}
