/*
 * Represents the input with tag 255, which carries only a height; it is encoded as the tag byte
 * followed by a varint, with JSON type "txin_gen".
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxInGen extends TxIn {
    public static final int TAG = 255;
    int height;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "txin_gen");
        jo.set("height", height);
        return jo;
    }

    public static TxInGen fromJson(Json jo) {
        assert jo.at("type").asString().equals("txin_gen");
        TxInGen res   = new TxInGen();
        res.height    = jo.at("height").asInteger();
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        // The int height widens to long here, so a height of 100 encodes as the single byte 0x64.
        Utils.serializeVarInt(bos, height);
    }

    public static TxInGen deserialize(ByteBuffer bb) throws Error.SerializationError, Error.VarIntException {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("txin_gen expected tag " + TAG + " but got " + type);
        }
        TxInGen res = new TxInGen();
        // The varint may span up to 64 bits but is cast to int, which keeps only its low 32 bits.
        res.height = (int) Utils.deserializeVarInt(bb, 64);
        return res;
    }
}
